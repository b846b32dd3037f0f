package ru.melvabex.kassa.dto.markingvalidation;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Body of the TS PIoT codes check: the codes in Base64 and the client that asks.
 */
@Data
public class ReqCodesCheck {
    private List<String> codes;
    private ClientInfo clientInfo;

    @Data
    @Accessors(chain = true)
    public static class ClientInfo {
        private String id;
        private String name;
        private String version;
        private String token;
    }
}
