package ru.melvabex.kassa.service.kkm;

import jakarta.transaction.Transactional;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import ru.melvabex.kassa.dto.FiscalReceiptInfo;
import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.ShiftState;
import ru.melvabex.kassa.dto.ZReportInfo;
import ru.melvabex.kassa.entity.FiscalDocHead;
import ru.melvabex.kassa.exception.KkmErrorStatus;
import ru.melvabex.kassa.exception.KkmStatusException;
import ru.melvabex.kassa.mappers.MapStructMapper;
import ru.melvabex.kassa.repository.FiscalDocHeadRepository;
import ru.melvabex.kassa.service.markvalidation.MarkingCodeService;

/**
 * Executes one sale: fiscalizes the receipt on the KKT and saves its
 * fiscal_doc_head row.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransactionSale {
    private final OperationKkm kkm;
    private final FiscalDocHeadRepository fiscalDocHeadRepository;
    private final SaleOptionsService saleOptionsService;
    private final MapStructMapper mapper;
    private final MarkingCodeService markingCodeService;
    private final ApplicationState applicationState;
    /**
     * Source of transactions used by {@link #closeShift()}; the Z report is written
     * inside its own short transaction, separate from business sales.
     */
    private final PlatformTransactionManager transactionManager;

    /** document_status_id of the Z-report row. */
    private static final long Z_REPORT_DOCUMENT_STATUS = 33L;
    /** Maximum length for the fiscal_doc_head_comment field. */
    private static final int COMMENT_MAX_CHARS = 90;

    /**
     * Receipts that are FISCALIZED in the KKT but whose fiscal_doc_head row
     * failed to save in a previous attempt. Next sale() retries saving the
     * row WITHOUT a second fiscalize.
     */
    private final Map<Long, FiscalReceiptInfo> fiscalizedButUnsaved =
            new ConcurrentHashMap<>();

    @Transactional
    public boolean sale(Receipt receipt) throws KkmStatusException {
        boolean hasSomethingToSell = !receipt.getPositions().isEmpty()
                                     && receipt.getReducedSum() > 0;

        FiscalReceiptInfo alreadyFiscalized = receipt.getId() == null
                ? null : fiscalizedButUnsaved.get(receipt.getId());

        FiscalReceiptInfo fiscalReceiptInfo;
        if (alreadyFiscalized != null) {
            log.warn("Receipt {} is already fiscalized but not saved, retrying only the save",
                    receipt.getId());
            fiscalReceiptInfo = alreadyFiscalized;
            saveFiscalDocHead(receipt, fiscalReceiptInfo);
            return true;
        }

        if (hasSomethingToSell) {
            prepareShift(receipt);

            // Marks are re-checked only when TSPIOT is active.
            if (saleOptionsService.tspiotActive()) {
                markingCodeService.recheckExpiredMarkValidations(receipt);
            }

            calcAndSetPaperOnly(receipt);

            try {
                fiscalReceiptInfo = kkm.sale(receipt);
            } catch (KkmStatusException ex) {
                if (ex.getErrorStatus() == KkmErrorStatus.SHIFT_EXPIRED) {
                    closeShift();
                    kkm.openShiftForSale(receipt);
                    // Mark validations are re-checked here too
                    if (saleOptionsService.tspiotActive()) {
                        markingCodeService.recheckExpiredMarkValidations(receipt);
                    }
                    fiscalReceiptInfo = kkm.sale(receipt);
                } else {
                    throw ex;
                }
            }

            // The KKT already accepted the receipt. Now any subsequent failure
            // must not cause double-fiscalization; therefore, remember and retry DB-only.
            if (receipt.getId() != null) {
                fiscalizedButUnsaved.put(receipt.getId(), fiscalReceiptInfo);
            }
        } else {
            fiscalReceiptInfo = FiscalReceiptInfo.builder().build();
        }

        saveFiscalDocHead(receipt, fiscalReceiptInfo);
        return true;
    }

    /**
     * Writes the fiscal_doc_head row. Shared by the fresh sale path and the
     * DB-only retry path.
     */
    private void saveFiscalDocHead(Receipt receipt, FiscalReceiptInfo fiscalReceiptInfo) {
        FiscalDocHead fiscalDocHead = mapper.receiptToFiscalDoc(receipt, fiscalReceiptInfo);
        fiscalDocHead = fiscalDocHeadRepository.save(fiscalDocHead);

        // With an active transaction the entry is removed only after COMMIT,
        // so a rollback keeps it for a DB-only retry.
        Long receiptId = receipt.getId();
        if (receiptId != null) {
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(
                        new TransactionSynchronization() {
                            @Override
                            public void afterCommit() {
                                fiscalizedButUnsaved.remove(receiptId);
                            }
                        });
            } else {
                fiscalizedButUnsaved.remove(receiptId);
            }
        }

        log.info("Fiscal doc head saved FISCAL_DOC_HEAD_ID : {} ROZN_HEAD_ID : {}",
                fiscalDocHead.getId(), fiscalDocHead.getReceiptId());
    }

    /**
     * Opens a shift for the sale. If the shift has expired (SHIFT_EXPIRED),
     * closes it with a Z report and reopens a fresh one. Other KKT errors
     * are propagated as is.
     */
    private void prepareShift(Receipt receipt) throws KkmStatusException {
        try {
            kkm.openShiftForSale(receipt);
        } catch (KkmStatusException e) {
            if (e.getErrorStatus() != KkmErrorStatus.SHIFT_EXPIRED) {
                throw e;
            }
            log.info("Shift expired before sale of receipt {}, closing it with a z-report first",
                    receipt.getId());
            closeShift();
            kkm.openShiftForSale(receipt);
        }
    }

    /**
     * Closes the shift on the KKT and writes the Z-report row into fiscal_doc_head.
     */
    @Transactional
    public void closeShift() throws KkmStatusException {
        ZReportInfo zReport = kkm.closeShift();
        if (zReport == null) {
            // kkm.closeShift() may return null; a row is still written, with the error noted.
            zReport = ZReportInfo.builder().totalsError("closeShift не вернул данные отчёта").build();
        }
        FiscalDocHead row = toZReportRow(zReport);

        // The Z report is already issued, so its row is written in its own transaction
        // that commits even if the surrounding sale transaction is rolled back.
        TransactionTemplate requiresNew = new TransactionTemplate(transactionManager);
        requiresNew.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
        requiresNew.executeWithoutResult(status -> fiscalDocHeadRepository.save(row));

        log.info("Z-REPORT saved shift {} sellSum = {} cash = {} electronically = {}",
                zReport.getShiftNumber(), zReport.getSellSum(),
                zReport.getCash(), zReport.getElectronically());
    }

    /**
     * Translates the ZReportInfo from the KKT into a fiscal_doc_head row
     * with document status 33.
     */
    private FiscalDocHead toZReportRow(ZReportInfo z) {
        FiscalDocHead row = new FiscalDocHead();

        row.setDocumentStatusId(Z_REPORT_DOCUMENT_STATUS);

        // A missing sell sum is written as zero rather than substituted.
        row.setFiscalDocHeadSum(z.sellSumOrZero());
        row.setFiscalDocHeadRealSum(z.sellSumOrZero());
        row.setFiscalDocHeadDeltaSum(0.0);

        row.setFiscalSessionNumber(z.getShiftNumber() == null ? null : z.getShiftNumber().doubleValue());

        row.setFiscalTerminalNumber(z.getKktSerial());
        row.setFiscalTerminalDocNumber(z.getDocumentNumber());
        row.setFiscalSign(z.getFiscalSign());
        row.setFiscalSerial(z.getFnSerial());
        row.setFiscalRegNum(z.getRegNumber());
        row.setFiscalTerminalDate(z.getDocumentDateTime() == null
                ? null
                : LocalDateTime.ofInstant(z.getDocumentDateTime().toInstant(), ZoneId.systemDefault()));

        row.setFiscalTerminalSellCnt(z.getSellCount());
        row.setFiscalTerminalSellSum(z.getSellSum());
        row.setFiscalTerminalCash(z.getCash());
        row.setFiscalTerminalElectr(z.getElectronically());
        row.setFiscalTerminalOther(z.getOther());

        row.setFiscalTerminalSellCntRtrn(z.getReturnCount());
        row.setFiscalTerminalSellSumRtrn(z.getReturnSum());
        row.setFiscalTerminalCashRtrn(z.getReturnCash());
        row.setFiscalTerminalElectrRtrn(z.getReturnElectronically());
        row.setFiscalTerminalOtherRtrn(z.getReturnOther());

        // Missing shift totals, or a sell sum built from payments, are noted in the row comment.
        String comment = null;
        if (!z.totalsCollected()) {
            comment = "Z-отчёт напечатан, сменные итоги не получены: " + z.getTotalsError();
        } else if (z.isSellSumFromPayments()) {
            comment = "Итог смены собран из сумм оплат: ККТ не отдала сумму регистраций";
        }
        if (comment != null) {
            row.setFiscalDocHeadComment(comment.length() > COMMENT_MAX_CHARS ? comment.substring(0, COMMENT_MAX_CHARS) : comment);
        }

        return row;
    }

    private void calcAndSetPaperOnly(Receipt receipt) {
        boolean reducingPriceDisabled = !saleOptionsService.reducingPriceEnabled();
        String phoneOrEmail = receipt.getPhoneOrEmail();
        boolean phoneOrEmailNotExists = Objects.isNull(phoneOrEmail);
        boolean commentExists = Objects.nonNull(receipt.getComment());
        boolean immediateSale = applicationState.isImmediateSaleId(receipt.getId());

        if (immediateSale
            || reducingPriceDisabled
            || phoneOrEmailNotExists
            || phoneOrEmail.equals("+77777777777")
            || commentExists) {
            receipt.setPaperReceipt(true);
        }
    }

    public double getDaySavedMoney(LocalDate date) {
        LocalDateTime startOfDay = date.atStartOfDay();
        LocalDateTime endOfDay = date.atTime(LocalTime.MAX);
        return fiscalDocHeadRepository
                .getDeltaSumForDate(startOfDay, endOfDay)
                .orElse(0.0);
    }

    /**
     * Opens a shift on the KKT if the last known shift state is CLOSED.
     */
    public void openShiftIfClosed() throws KkmStatusException {
        if (kkm.getLastShiftState() == ShiftState.CLOSED) {
            kkm.openShiftIfClosed();
        }
    }
}
