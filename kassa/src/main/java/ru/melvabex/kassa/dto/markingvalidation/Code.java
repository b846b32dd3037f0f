package ru.melvabex.kassa.dto.markingvalidation;

import java.time.Instant;

import lombok.Data;

/**
 * State of one marking code in the monitoring system.
 */
@Data
public class Code {
    private String cis;
    private boolean found;
    private boolean utilised;
    private boolean realizable;
    private boolean sold;
    private boolean blocked;
    private boolean verified;
    private Instant expireDate;
}
