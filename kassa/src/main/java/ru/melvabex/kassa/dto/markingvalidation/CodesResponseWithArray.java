package ru.melvabex.kassa.dto.markingvalidation;

import java.util.List;

import lombok.Data;

/**
 * Answer of the TS PIoT codes check.
 */
@Data
public class CodesResponseWithArray {
    private List<CodesResponse> codesResponse;
}
