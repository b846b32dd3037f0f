package ru.melvabex.kassa.service.esm;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

import ru.melvabex.kassa.config.ApplicationProperties;

/**
 * Looks at the ESM address when a marking check fails, so the log tells whether it answers.
 */
@Component
@RequiredArgsConstructor
public class EsmClient {

    private final ApplicationProperties appProps;
    private final RestTemplate restTemplate;

    /**
     * One line: the HTTP status the ESM address answers with, or why it does not answer.
     */
    public String diagnose() {
        String url = appProps.getEsmUrl();
        try {
            return "%s answers HTTP %d".formatted(url, restTemplate.getForEntity(url, String.class).getStatusCode().value());
        } catch (RestClientResponseException e) {
            return "%s answers HTTP %d".formatted(url, e.getStatusCode().value());
        } catch (Exception e) {
            return "%s does not answer: %s".formatted(url, e.getMessage());
        }
    }
}
