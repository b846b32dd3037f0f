package ru.melvabex.kassa;

import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import ru.melvabex.kassa.testtspiot.service.ReceiptServiceTestTsPiot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class CashierControllerTest extends KassaTestBase {

    private static final String CODE = Base64.getEncoder().encodeToString(MarkingCodeServiceTest.MARK.getBytes());
    private static final String SHOES_ITEM =
            "{\"id\": 2, \"name\": \"Кроссовки\", \"price\": 350.0, \"quantity\": 1, \"searchCode\": \"%s\"}";

    @Autowired
    MockMvc mvc;
    @Autowired
    RestTemplate restTemplate;
    @Autowired
    ReceiptServiceTestTsPiot receiptServiceTestTsPiot;

    MockRestServiceServer tspiot;
    MockHttpSession session = new MockHttpSession();

    @BeforeEach
    void bindTspiot() {
        tspiot = MockRestServiceServer.bindTo(restTemplate).build();
        receiptServiceTestTsPiot.clearAddedDatamatrix();
    }

    private void tspiotAnswers(boolean blocked) {
        tspiot.expect(requestTo(endsWith("/api/v2/codes/check"))).andRespond(withSuccess(
                MarkingCodeServiceTest.answer(false, true, true, true, false, blocked, null), MediaType.APPLICATION_JSON));
    }

    private void add(String item, String expected) throws Exception {
        mvc.perform(post("/cashier/add-to-receipt").session(session).contentType(MediaType.APPLICATION_JSON).content(item))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(expected)));
    }

    @Test
    void pageListsProducts() throws Exception {
        mvc.perform(get("/cashier/new-receipt"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Кроссовки (маркировка)")))
                .andExpect(content().string(containsString("04600000000011")));
    }

    @Test
    void scanFindsProductByMarkingCodeOrGtin() throws Exception {
        mvc.perform(get("/cashier/scan-product").param("searchCode", CODE))
                .andExpect(jsonPath("$.id").value(2))
                .andExpect(jsonPath("$.searchCode").value(CODE));
        mvc.perform(get("/cashier/scan-product").param("searchCode", "04600000000011"))
                .andExpect(jsonPath("$.name").value("Молоко 1 л"));
        mvc.perform(get("/cashier/scan-product").param("searchCode", "04699999999999"))
                .andExpect(status().isNotFound());
    }

    @Test
    void sellableCodeIsAddedOnceAndBlockedIsRefused() throws Exception {
        tspiotAnswers(false);
        tspiotAnswers(true);
        add(SHOES_ITEM.formatted(CODE), "\"success\":true");
        add(SHOES_ITEM.formatted(CODE), "уже добавлен");

        String blocked = Base64.getEncoder().encodeToString("0104600000000028215other\u001d91EE11".getBytes());
        add(SHOES_ITEM.formatted(blocked), "заблокированного");

        mvc.perform(get("/cashier/get-receipt-items").session(session)).andExpect(jsonPath("$.length()").value(1));
        mvc.perform(delete("/cashier/remove-item/0").session(session)).andExpect(jsonPath("$.totalItems").value(0));
    }

    @Test
    void finalisedReceiptIsWrittenAndSold() throws Exception {
        tspiotAnswers(false);
        add(SHOES_ITEM.formatted(CODE), "\"success\":true");

        mvc.perform(post("/cashier/finalize-receipt").session(session).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"paymentMethod\": \"card\", \"customerEmail\": \"b@example.com\", \"items\": [%s,"
                                .formatted(SHOES_ITEM.formatted(CODE))
                                + " {\"id\": 1, \"name\": \"Молоко\", \"price\": 89.9, \"quantity\": 2}]}"))
                .andExpect(jsonPath("$.success").value(true));

        assertThat(count("select count(*) from organiz.t_roznica_outcome_head where roznica_pay_type_id = 2"
                + " and phone_or_email = 'b@example.com' and otgruz_flag = 1 and employ_id = 1")).isEqualTo(1);
        assertThat(count("select count(*) from organiz.t_roznica_outcome where datamatrix = ? and req_id = 'req-1'"
                + " and req_timestamp is not null", MarkingCodeServiceTest.MARK)).isEqualTo(1);

        scheduler.sale();

        assertThat(count("select count(*) from organiz.t_fiscal_doc_head where fiscal_doc_head_sum = 529.8")).isEqualTo(1);
        assertThat(fptr.params).contains("65760=" + MarkingCodeServiceTest.MARK).anyMatch(p -> p.contains("UUID=req-1"));
    }

    @Test
    void emptyReceiptIsRejected() throws Exception {
        mvc.perform(post("/cashier/finalize-receipt").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"paymentMethod\": \"cash\", \"items\": []}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Чек пуст"));
    }
}
