/*
 * Sends marking codes to the TS PIoT service's check endpoint and returns its raw HTTP response.
 * It also exposes a call to that service's info endpoint. Each code is unescaped and passed
 * through Base64Utility.encodeIfNeeded, then wrapped in a ReqCodesCheck with client identity taken
 * from ApplicationProperties. The base URL and the debug-logging switch come from the tspiot
 * section of those properties. Transport failures are logged together with an EsmClient diagnosis
 * and rethrown unchanged.
 */
package ru.melvabex.kassa.service.markvalidation;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import ru.melvabex.kassa.config.ApplicationProperties;
import ru.melvabex.kassa.dto.markingvalidation.CodesResponseWithArray;
import ru.melvabex.kassa.dto.markingvalidation.ReqCodesCheck;
import ru.melvabex.kassa.service.esm.EsmClient;
import ru.melvabex.kassa.util.Base64Utility;

@Slf4j
@Service
@RequiredArgsConstructor
public class MarkValidation {

    private final ApplicationProperties appProps;
    private final RestTemplate restTemplate;
    private final EsmClient esmClient;

    /**
     * Wraps the single code in a one-element list, so the request still carries an array.
     */
    public ResponseEntity<CodesResponseWithArray> codesCheck(String dataMatrixCode) {
        return codesCheck(List.of(dataMatrixCode));
    }

    public ResponseEntity<CodesResponseWithArray> codesCheck(List<String> dataMatrixCodes) {
        // unescapeJava turns Java escape sequences written as text, such as a backslash-u
        // sequence, into the characters they denote before encoding. Input order is kept in the
        // resulting list.
        ArrayList<String> base64DataMatrixCollection = dataMatrixCodes.stream()
                .map(StringEscapeUtils::unescapeJava)
                .map(Base64Utility::encodeIfNeeded)
                .collect(Collectors.toCollection(ArrayList::new));

        ReqCodesCheck reqCodesCheck = new ReqCodesCheck();
        reqCodesCheck.setCodes(base64DataMatrixCollection);

        ReqCodesCheck.ClientInfo clientInfo = new ReqCodesCheck.ClientInfo()
                .setId(appProps.getId())
                .setName(appProps.getName())
                .setVersion(appProps.getVersion())
                .setToken(appProps.getToken());

        reqCodesCheck.setClientInfo(clientInfo);

        ApplicationProperties.TspiotProps tspiot = appProps.getTspiot();
        // The path is appended directly to the configured URL, so the base should not end with a
        // slash.
        String url = tspiot.getUrl() + "/api/v2/codes/check";
        boolean logEnabled = tspiot.isLogEnabled();
        if(logEnabled) {
            log.debug("TS PIoT check -> URL={}, codes={}", url, base64DataMatrixCollection);
        }

        HttpEntity<ReqCodesCheck> entity = new HttpEntity<>(reqCodesCheck );

        ResponseEntity<CodesResponseWithArray> response;
        // Only RestClientException is caught here. It is logged with the number of codes, not
        // their values, plus the esm diagnosis, and then rethrown so the caller sees the original
        // failure.
        try {
            response = restTemplate.postForEntity(url, entity, CodesResponseWithArray.class);
        } catch (RestClientException e) {
            log.error("MARK-CHECK-FAILED codes={} | {} | esm: {}", base64DataMatrixCollection.size(), e.getMessage(), esmClient.diagnose());
            throw e;
        }
        // Request and response logging are both gated by the same flag, which is read once per
        // call.
        if (logEnabled) {
            log.debug("TS PIoT check <- status={}, body={}", response.getStatusCode(), response.getBody());
        }
        return response;
    }

    /**
     * Uses POST with an empty body. Any RestClientException propagates to the caller because
     * nothing is caught here.
     */
    public ResponseEntity<JsonNode> getInfo() {
        ApplicationProperties.TspiotProps tspiot = appProps.getTspiot();
        String url = tspiot.getUrl() + "/api/v1/info";
        return restTemplate.postForEntity(url, HttpEntity.EMPTY, JsonNode.class);
    }

}
