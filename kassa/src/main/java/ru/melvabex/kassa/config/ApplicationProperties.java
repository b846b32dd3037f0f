package ru.melvabex.kassa.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under "app": the client that TS PIoT knows this point by, the TS PIoT service and the
 * ESM address looked at when a check fails.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "app")
public class ApplicationProperties {
    private String id;
    private String name;
    private String version;
    private String token;
    private String esmUrl;
    private TspiotProps tspiot = new TspiotProps();

    @Getter
    @Setter
    public static class TspiotProps {
        private String url;
        private boolean logEnabled;
    }
}
