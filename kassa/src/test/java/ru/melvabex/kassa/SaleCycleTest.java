/*
 * Runs the sale cycle against the scripted register and checks the fiscal rows it writes and the
 * parameters it sends: a mixed receipt with a marked item and a bag that is not printed, a return
 * paid cashless, an expired shift closed by a Z report before selling, a failed cycle that backs
 * off, and a previous-day receipt sold under today's cashier. One test deletes a fiscal detail
 * through JPA to check that its head and the other details stay.
 */
package ru.melvabex.kassa;

import java.time.LocalDateTime;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

import ru.melvabex.kassa.entity.FiscalDocDetail;
import ru.melvabex.kassa.exception.KkmErrorStatus;
import ru.melvabex.kassa.service.kkm.OperationKkm;
import ru.melvabex.kassa.service.kkm.ReceiptService;

import static org.assertj.core.api.Assertions.assertThat;

class SaleCycleTest extends KassaTestBase {

    private static final String MARK = "0104600000000028215abcDEF\u001d91EE11\u001d92sign";

    @Autowired
    ReceiptService receiptService;
    @Autowired
    OperationKkm operationKkm;
    @Autowired
    TransactionTemplate transaction;
    @PersistenceContext
    EntityManager entityManager;

    @Test
    void saleCycleFiscalisesShippedReceipt() {
        long id = receipt(LocalDateTime.now(), SALE, CASH, null);
        long marked = position(id, SHOES, 350, 1, MARK);
        position(id, MILK, 89.9, 2, null);
        position(id, BAG_NO_PRINT, 5, 1, null);

        scheduler.sale();

        // Sum 350 + 2 × 89.9 = 529.8 leaves out the bag; the real sum 534.8 includes its 5, which
        // becomes the delta.
        assertThat(fiscalSums(id)).containsExactly(529.8, 534.8, 5.0);
        // All three positions get a detail row, the bag included.
        assertThat(count("select count(*) from organiz.t_fiscal_doc_detail d join organiz.t_fiscal_doc_head h"
                + " on h.fiscal_doc_head_id = d.fiscal_doc_head_id where h.roznica_outcome_head_id = ?", id)).isEqualTo(3);
        assertThat(count("select count(*) from organiz.t_fiscal_doc_detail where roznica_outcome_id = ?"
                + " and roznica_pay_type_id = 1 and fiscal_doc_detail_sum = 350", marked)).isEqualTo(1);
        // A cash sale sends 65545=1 and 65564=0, where the return test below sends 2 and 1; the
        // marking code goes out as 65760, and without a contact no 1008 is set.
        assertThat(fptr.params).contains("65545=1", "65564=0", "65760=" + MARK).noneMatch(p -> p.startsWith("1008="));
        // Once fiscalised, the receipt is no longer among those waiting for sale.
        assertThat(receiptService.getReceipts()).isEmpty();
    }

    @Test
    void removingOneDetailKeepsTheDocumentAndItsOtherDetails() {
        long id = receipt(LocalDateTime.now(), SALE, CASH, null);
        long milk = position(id, MILK, 89.9, 1, null);
        position(id, BREAD, 40, 1, null);
        scheduler.sale();

        // Its own transaction makes the removal commit before the SQL checks below read the
        // tables.
        transaction.executeWithoutResult(status -> entityManager.remove(entityManager
                .createQuery("select d from FiscalDocDetail d where d.roznOutcomeId = :id", FiscalDocDetail.class)
                .setParameter("id", milk).getSingleResult()));

        // The head keeps the 89.9 + 40 = 129.9 it was written with; only the milk detail is gone.
        assertThat(fiscalSums(id)[0]).isEqualTo(129.9);
        assertThat(count("select count(*) from organiz.t_fiscal_doc_detail")).isEqualTo(1);
    }

    @Test
    void returnAndCashlessReceiptsSetTheirKktOperation() {
        // Reduction is on, yet the return is sold at its full 89.9 with zero delta.
        param("PRICE_DELAYED_REDUCE_ACTIVE", "1");
        param("DOLYA_NACENKI_DELAYED", "0.8");
        long returned = receipt(LocalDateTime.now(), RETURN, CASHLESS, "+79001234567");
        position(returned, MILK, 89.9, 1, null);

        scheduler.sale();

        assertThat(fiscalSums(returned)[0]).isEqualTo(89.9);
        // The buyer's phone goes out as 1008.
        assertThat(fptr.params).contains("65545=2", "65564=1", "1008=+79001234567");
        assertThat(fiscalSums(returned)[2]).isZero();
    }

    @Test
    void expiredShiftIsClosedWithZReportAndSaleGoesOn() {
        // The cycle has to close the expired shift with a Z report, which the scripted report()
        // turns into a closed shift, and still sell the receipt in the same run.
        fptr.shiftState = ScriptedFptr.SHIFT_EXPIRED;
        long id = receipt(LocalDateTime.now(), SALE, CASH, null);
        position(id, MILK, 89.9, 1, null);

        scheduler.sale();

        assertThat(fptr.reports).containsExactly("Z");
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head where document_status_id = 33")).isEqualTo(1);
        assertThat(fiscalSums(id)[0]).isEqualTo(89.9);
    }

    @Test
    void failedCycleBacksOffAndXReportStillPrints() {
        // The paper sensor reads false, so the cycle fails with PAPER_EMPTY and enters its retry
        // wait.
        fptr.paper = false;
        long id = receipt(LocalDateTime.now(), SALE, CASH, null);
        position(id, MILK, 89.9, 1, null);

        scheduler.sale();

        assertThat(operationKkm.getLastError().getErrorStatus()).isEqualTo(KkmErrorStatus.PAPER_EMPTY);
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head")).isZero();
        assertThat(applicationState.isWaitingForRetry()).isTrue();

        // Paper is back, but the cycle is still waiting and sells nothing.
        fptr.paper = true;
        scheduler.sale();
        assertThat(count("select count(*) from organiz.t_fiscal_doc_head")).isZero();

        // A requested X report is printed even during the retry wait.
        applicationState.setXReport(true);
        scheduler.sale();
        assertThat(fptr.reports).containsExactly("X");
        assertThat(applicationState.xReport()).isFalse();
    }

    @Test
    void previousDayReceiptIsSoldUnderTodaysCashier() {
        // Employee 3 has a fiscal head written today; the receipt from yesterday, made by employee
        // 1, must go out with today's cashier in 1021.
        long today = receipt(LocalDateTime.now().minusMinutes(5), 3, SALE, CASH, null);
        jdbc.update("insert into organiz.t_fiscal_doc_head (fiscal_doc_head_id, roznica_outcome_head_id,"
                + " fiscal_doc_head_datetime, fiscal_doc_head_sum, fiscal_doc_head_real_sum, fiscal_doc_head_delta_sum,"
                + " document_status_id) values (organiz.sq_fiscal_doc_head.nextval, ?, current_timestamp, 0, 0, 0, 15)", today);
        long yesterday = receipt(LocalDateTime.now().minusDays(1), SALE, CASH, null);
        position(yesterday, MILK, 89.9, 1, null);

        scheduler.sale();

        assertThat(fiscalSums(yesterday)[0]).isEqualTo(89.9);
        assertThat(fptr.params).contains("1021=Кассир Петрова").doesNotContain("1021=Кассир Иванова");
    }
}
