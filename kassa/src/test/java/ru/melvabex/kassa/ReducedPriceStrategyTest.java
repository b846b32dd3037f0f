/*
 * Checks the reduced-price sale: with reduction on, a cash receipt waits out the delay and is then
 * fiscalised at a lower sum, with the full real sum and the difference as delta. Cashless
 * receipts, receipts days old and receipts sold once the day's goal is reached go out whole. One
 * test traces how the reduction is spread over positions, and the last one how the coefficient
 * parameter is parsed and bounded.
 */
package ru.melvabex.kassa;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

import ru.melvabex.kassa.service.kkm.SaleOptionsService;

import static org.assertj.core.api.Assertions.assertThat;

class ReducedPriceStrategyTest extends KassaTestBase {

    @Autowired
    SaleOptionsService saleOptionsService;

    @BeforeEach
    void reducePrices() {
        param("PRICE_DELAYED_REDUCE_ACTIVE", "1");
        param("DOLYA_NACENKI_DELAYED", "0.8");
        // A 60 s delay, so a receipt dated five minutes back is already due when the cycle runs.
        param("KKM_DELAYED_PRINT_TIME", "60");
    }

    private long milkAndBread(LocalDateTime date, long payType) {
        long id = receipt(date, SALE, payType, null);
        position(id, MILK, 89.9, 2, null);
        position(id, BREAD, 45, 1, null);
        return id;
    }

    @Test
    void delayedReceiptWaitsThenIsSoldAtReducedTotal() {
        long id = milkAndBread(LocalDateTime.now(), CASH);

        scheduler.sale();
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head")).isZero();

        // Moving every head 61 s into the past ends the delay for the next cycle.
        jdbc.update("update organiz.t_roznica_outcome_head set outcome_date_sale = ?", LocalDateTime.now().minusSeconds(61));
        scheduler.sale();

        // Full sum 2 × 89.9 + 45 = 224.8; reduced 224.8 × 0.8 = 179.84, and the delta is 44.96.
        assertThat(fiscalSums(id)).containsExactly(179.84, 224.8, 44.96);
        // The receipt has no contact, yet parameter 1008 is still sent, with a fixed address.
        assertThat(fptr.params).contains("1008=none@example.com");
    }

    @Test
    void reachedDailyGoalSellsAtFullSum() {
        // A head written today with real sum and delta of 1000 makes the day's goal count as
        // reached, so the next receipt is sold at its full 224.8.
        jdbc.update("insert into organiz.t_fiscal_doc_head (fiscal_doc_head_id, fiscal_doc_head_datetime, fiscal_doc_head_sum,"
                + " fiscal_doc_head_real_sum, fiscal_doc_head_delta_sum, document_status_id)"
                + " values (organiz.sq_fiscal_doc_head.nextval, current_timestamp, 0, 1000, 1000, 15)");
        long id = milkAndBread(LocalDateTime.now().minusMinutes(5), CASH);

        scheduler.sale();

        assertThat(fiscalSums(id)).containsExactly(224.8, 224.8, 0.0);
    }

    @Test
    void cashlessAndOldReceiptsAreSoldWhole() {
        long cashless = milkAndBread(LocalDateTime.now().minusMinutes(5), CASHLESS);
        // Three days old, so it is sold whole like the cashless one.
        long old = milkAndBread(LocalDateTime.now().minusDays(3), CASH);

        scheduler.sale();

        assertThat(fiscalSums(cashless)).containsExactly(224.8, 224.8, 0.0);
        assertThat(fiscalSums(old)).containsExactly(224.8, 224.8, 0.0);
    }

    @Test
    void smallestCoveringReserveIsScaledToExactSumPreferringUnmarked() {
        // Coefficient 0.5 on 100 + 60 + 50 + 50 = 260 gives a sum of 130 and a delta of 130. The
        // smallest set of positions that covers 130 costs 150, either 100 with the marked shoes or
        // 100 with the unmarked bread; the bread is chosen, and both are scaled by 130/150, giving
        // 86.67 and 43.33.
        param("DOLYA_NACENKI_DELAYED", "0.5");
        long id = receipt(LocalDateTime.now().minusMinutes(5), SALE, CASH, null);
        long hundred = position(id, MILK, 100, 1, null);
        position(id, MILK, 60, 1, null);
        position(id, SHOES, 50, 1, MarkingCodeServiceTest.MARK);
        long unmarked = position(id, BREAD, 50, 1, null);

        scheduler.sale();

        assertThat(fiscalSums(id)).containsExactly(130.0, 260.0, 130.0);
        assertThat(jdbc.queryForList("select roznica_outcome_id || ':' || fiscal_doc_detail_sum"
                + " from organiz.t_fiscal_doc_detail order by roznica_outcome_id", String.class))
                .isEqualTo(List.of(hundred + ":86.67", unmarked + ":43.33"));
    }

    @ParameterizedTest
    @CsvSource({"'0,8', 0.8", "1.5, 1.0", "0.001, 1.0", "abc, 1.0"})
    void reduceCoefficientIsReadWithinItsRange(String value, double expected) {
        param("DOLYA_NACENKI_DELAYED", value);

        assertThat(saleOptionsService.getReduceCoefficient()).isEqualTo(expected);
    }
}
