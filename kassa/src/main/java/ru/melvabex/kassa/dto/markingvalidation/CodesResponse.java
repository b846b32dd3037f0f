package ru.melvabex.kassa.dto.markingvalidation;

import java.util.List;

import lombok.Data;

/**
 * One check of TS PIoT: the codes it answered and the request data that go into tag 1265.
 */
@Data
public class CodesResponse {
    private List<Code> codes;
    private boolean checkedOffline;
    private String reqId;
    /** Epoch milliseconds as text. */
    private String reqTimestamp;
    private String inst;
    private String version;
}
