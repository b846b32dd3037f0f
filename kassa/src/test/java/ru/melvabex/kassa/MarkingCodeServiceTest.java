/*
 * Checks how MarkingCodeService turns a TS PIoT answer for a marking code into a sale permission,
 * a message and the check's reqId; a mock server bound to the shared RestTemplate before each test
 * plays TS PIoT. The parameterized test covers one rule per row, another test the device's 203
 * emergency answer, and the last one the sale cycle: a permit stored two days ago is checked
 * again, and a refusal records the blocked code, stops the sale and puts the cycle into its retry
 * wait.
 */
package ru.melvabex.kassa;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import ru.melvabex.kassa.dto.markingvalidation.ValidationResult;
import ru.melvabex.kassa.service.markvalidation.MarkingCodeService;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class MarkingCodeServiceTest extends KassaTestBase {

    /**
     * The same code is placed on a receipt position by ReducedPriceStrategyTest, which reads this
     * constant.
     */
    static final String MARK = "0104600000000028215abcDEF\u001d91EE11\u001d92sign";

    @Autowired
    RestTemplate restTemplate;
    @Autowired
    MarkingCodeService markingCodeService;

    MockRestServiceServer tspiot;

    @BeforeEach
    void bindTspiot() {
        tspiot = MockRestServiceServer.bindTo(restTemplate).build();
    }

    /** A TS PIoT answer for one code with the given flags. */
    static String answer(boolean offline, boolean found, boolean utilised, boolean realizable, boolean sold,
                         boolean blocked, String expireDate) {
        // reqTimestamp is the current epoch milliseconds as a string, verified is always true, and
        // expireDate is written as JSON null when absent, otherwise as a quoted string.
        return """
                {"codesResponse": [{"checkedOffline": %b, "reqId": "req-1", "reqTimestamp": "%d", "inst": "i1",
                  "version": "v1", "codes": [{"found": %b, "utilised": %b, "realizable": %b, "sold": %b,
                  "blocked": %b, "verified": true, "expireDate": %s}]}]}"""
                .formatted(offline, System.currentTimeMillis(), found, utilised, realizable, sold, blocked,
                        expireDate == null ? "null" : "\"" + expireDate + "\"");
    }

    /**
     * Columns follow the method parameters; an empty seventh column reaches the method as null,
     * and the last column is a fragment the message must contain, e.g. the second row: checked
     * offline but blocked, so the sale is refused.
     */
    @ParameterizedTest
    @CsvSource({
            "false, true, true, true, false, false, , true, Продажа разрешена",
            "true, true, true, true, false, true, , false, заблокированного",
            "true, true, false, false, false, false, , true, Проверено оффлайн",
            "false, true, false, false, false, false, , false, сведений о его нанесении",
            "false, true, true, false, false, false, , false, сведений о его вводе в оборот",
            "false, true, true, false, true, false, , false, выведен из оборота",
            "false, true, true, true, false, false, 2024-01-01T00:00:00Z, false, истекшим сроком",
            "false, false, true, true, false, false, , true, 5.6."
    })
    void saleRulesFollowTspiotAnswer(boolean offline, boolean found, boolean utilised, boolean realizable,
                                     boolean sold, boolean blocked, String expireDate, boolean allowed, String message) {
        // Only the v2 check endpoint is expected; any other request gets an assertion error from
        // the mock server.
        tspiot.expect(requestTo(endsWith("/api/v2/codes/check")))
                .andRespond(withSuccess(answer(offline, found, utilised, realizable, sold, blocked, expireDate),
                        MediaType.APPLICATION_JSON));

        ValidationResult result = markingCodeService.isSaleAllowed(MARK);

        assertThat(result.isAllowedSale()).isEqualTo(allowed);
        assertThat(result.getMessage()).contains(message);
        // The reqId is taken from the answer, so the result carries the id of this check.
        assertThat(result.getReqId()).isEqualTo("req-1");
    }

    @Test
    void emergencyModeOfTspiotAllowsSale() {
        tspiot.expect(requestTo(endsWith("/api/v2/codes/check")))
                .andRespond(withStatus(HttpStatus.valueOf(203)).contentType(MediaType.APPLICATION_JSON).body("{}"));

        assertThat(markingCodeService.isSaleAllowed(MARK).getMessage()).contains("Аварийный режим");
    }

    @Test
    void expiredPermitIsRecheckedAndRefusalStopsSale() {
        long id = receipt(LocalDateTime.now(), SALE, CASH, null);
        long marked = position(id, SHOES, 350, 1, MARK);
        // req_timestamp holds epoch milliseconds from two days ago, which makes the cycle check
        // the code again before selling.
        jdbc.update("update organiz.t_roznica_outcome set req_id = 'old', req_timestamp = ? where roznica_outcome_id = ?",
                String.valueOf(Instant.now().minus(2, ChronoUnit.DAYS).toEpochMilli()), marked);
        tspiot.expect(requestTo(endsWith("/api/v2/codes/check")))
                .andRespond(withSuccess(answer(false, true, true, true, false, true, null), MediaType.APPLICATION_JSON));

        scheduler.sale();

        tspiot.verify();
        // The refusal is stored with the new reqId and is_online = 1, matching checkedOffline
        // false in the answer.
        assertThat(count("select count(*) from organiz.t_blocked_datamatrix where roznica_outcome_id = ?"
                + " and datamatrix = ? and req_id = 'req-1' and is_online = 1", marked, MARK)).isEqualTo(1);
        // No fiscal document is written, and the cycle waits before its next try.
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head")).isZero();
        assertThat(applicationState.isWaitingForRetry()).isTrue();
    }
}
