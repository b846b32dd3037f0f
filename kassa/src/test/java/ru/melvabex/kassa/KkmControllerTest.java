/*
 * Drives the register endpoints over MockMvc and checks what the next scheduler.sale() does with
 * each request: X and Z reports, an immediate sale of one chosen receipt while prices are reduced,
 * and the emergency sale of a waiting receipt. The last test answers the TS PIoT info call from a
 * mock server bound to the application's RestTemplate and checks that its JSON is returned
 * unchanged.
 */
package ru.melvabex.kassa;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class KkmControllerTest extends KassaTestBase {

    @Autowired
    MockMvc mvc;
    @Autowired
    RestTemplate restTemplate;

    /** A cash receipt without contact that the delayed sale holds back for ten minutes. */
    private long waitingMilkReceipt() {
        // Reduction on, coefficient 0.8 and a 600 s delay, so a receipt dated now is still inside
        // its waiting time when the cycle runs.
        param("PRICE_DELAYED_REDUCE_ACTIVE", "1");
        param("DOLYA_NACENKI_DELAYED", "0.8");
        param("KKM_DELAYED_PRINT_TIME", "600");
        long id = receipt(LocalDateTime.now(), SALE, CASH, null);
        position(id, MILK, 89.9, 1, null);
        return id;
    }

    @Test
    void xReportRequestIsPrintedByNextCycle() throws Exception {
        mvc.perform(post("/kkm/x-report")).andExpect(status().isOk());

        // The POST alone prints nothing; the report comes out of this cycle, which then clears the
        // flag.
        scheduler.sale();

        assertThat(fptr.reports).containsExactly("X");
        assertThat(applicationState.xReport()).isFalse();
    }

    @Test
    void zReportRequestWritesItsRow() throws Exception {
        mvc.perform(post("/kkm/z-report")).andExpect(status().isOk());

        scheduler.sale();

        assertThat(fptr.reports).containsExactly("Z");
        // The status-33 head is the row the Z report writes; the scripted report() also closes the
        // shift, which the status endpoint shows as CLOSED.
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head where document_status_id = 33")).isEqualTo(1);
        mvc.perform(get("/kkm/status")).andExpect(jsonPath("$.shiftState").value("CLOSED"));
    }

    @Test
    void immediateSaleIdsGoOutAtOnceWhileReducing() throws Exception {
        // Both receipts are alike and both still waiting; only the one posted as immediate is sold
        // by the next cycle.
        long waiting = waitingMilkReceipt();
        long immediate = waitingMilkReceipt();

        mvc.perform(post("/kkm/immediate-sale").contentType(MediaType.APPLICATION_JSON).content("[" + immediate + "]"))
                .andExpect(status().isOk());
        mvc.perform(get("/kkm/status")).andExpect(jsonPath("$.immediateSales[0]").value(immediate));
        scheduler.sale();

        // Sold at full price: 89.9 as sum and real sum with delta 0, so no reduction is applied to
        // an immediate sale.
        assertThat(fiscalSums(immediate)).containsExactly(89.9, 89.9, 0.0);
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head where roznica_outcome_head_id = ?", waiting)).isZero();
        // The cycle empties the immediate list after selling.
        assertThat(applicationState.getImmediateSaleIds()).isEmpty();
    }

    @Test
    void emergencySaleSellsWaitingReceiptAtOnceAndWhole() throws Exception {
        long id = waitingMilkReceipt();

        // The first cycle finds the receipt inside its ten minutes, so no fiscal head is written.
        scheduler.sale();
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head")).isZero();

        mvc.perform(post("/kkm/emergency-sale").param("enabled", "true")).andExpect(status().isOk());
        scheduler.sale();

        // With the emergency flag on, the same receipt goes out at once at its whole 89.9 with no
        // delta.
        assertThat(fiscalSums(id)).containsExactly(89.9, 89.9, 0.0);
    }

    @Test
    void tspiotInfoIsHandedOn() throws Exception {
        // Binding replaces the RestTemplate's request factory, so calls get only the answers set
        // up here; verify() fails if the expected POST was never made.
        MockRestServiceServer tspiot = MockRestServiceServer.bindTo(restTemplate).build();
        tspiot.expect(requestTo(endsWith("/api/v1/info"))).andExpect(method(HttpMethod.POST))
                .andRespond(withSuccess("{\"name\": \"tspiot\", \"version\": \"2.1\"}", MediaType.APPLICATION_JSON));

        mvc.perform(get("/kkm/tspiot-info"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("tspiot"))
                .andExpect(jsonPath("$.version").value("2.1"));
        tspiot.verify();
    }
}
