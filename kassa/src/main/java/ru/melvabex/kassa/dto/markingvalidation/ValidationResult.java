package ru.melvabex.kassa.dto.markingvalidation;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a marked product may be sold, why, and the TS PIoT request data of that answer.
 */
@Data
@Accessors(chain = true)
public class ValidationResult {
    private boolean allowedSale;
    private String message;
    private boolean online;
    private String reqId;
    private String reqTimestamp;
    private String inst;
    private String version;
}
