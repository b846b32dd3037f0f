package ru.melvabex.kassa;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class KkmControllerTest extends KassaTestBase {

    @Autowired
    MockMvc mvc;

    @Test
    void xReportRequestIsPrintedByNextCycle() throws Exception {
        mvc.perform(post("/kkm/x-report")).andExpect(status().isOk());

        scheduler.sale();

        assertThat(fptr.reports).containsExactly("X");
        assertThat(applicationState.xReport()).isFalse();
    }

    @Test
    void zReportRequestWritesItsRow() throws Exception {
        mvc.perform(post("/kkm/z-report")).andExpect(status().isOk());

        scheduler.sale();

        assertThat(fptr.reports).containsExactly("Z");
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head where document_status_id = 33")).isEqualTo(1);
        mvc.perform(get("/kkm/status")).andExpect(jsonPath("$.shiftState").value("CLOSED"));
    }

    @Test
    void immediateSaleIdsGoOutAtOnceWhileReducing() throws Exception {
        param("PRICE_DELAYED_REDUCE_ACTIVE", "1");
        param("DOLYA_NACENKI_DELAYED", "0.8");
        param("KKM_DELAYED_PRINT_TIME", "600");
        long waiting = receipt(LocalDateTime.now(), SALE, CASH, null);
        position(waiting, MILK, 89.9, 1, null);
        long immediate = receipt(LocalDateTime.now(), SALE, CASH, null);
        position(immediate, MILK, 89.9, 1, null);

        mvc.perform(post("/kkm/immediate-sale").contentType(MediaType.APPLICATION_JSON).content("[" + immediate + "]"))
                .andExpect(status().isOk());
        mvc.perform(get("/kkm/status")).andExpect(jsonPath("$.immediateSales[0]").value(immediate));
        scheduler.sale();

        assertThat(fiscalSums(immediate)).containsExactly(89.9, 89.9, 0.0);
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head where roznica_outcome_head_id = ?", waiting)).isZero();
        assertThat(applicationState.getImmediateSaleIds()).isEmpty();
    }
}
