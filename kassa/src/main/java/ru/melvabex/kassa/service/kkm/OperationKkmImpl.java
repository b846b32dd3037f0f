/*
 * Drives a fiscal cash register through the fptr driver. It opens the connection on demand, checks
 * the device status, logs the operator in, opens shifts, validates marking codes, registers
 * receipts and prints X and Z reports. A sale runs validatePositions before openReceipt.
 * openedReceiptOperations then registers the positions, sets the total from the device's own sum
 * and closes the receipt, after which sale waits for the document to close and reads the fiscal
 * data back. Every important driver call goes through exec, which records lastError and sets
 * connectionLost on connection error codes, so the next openKKMIfClosed reopens the driver. All
 * operations set parameters on the one driver object before each call, so the public device
 * operations are synchronized, and the shift state they read is cached in ApplicationState.
 */
package ru.melvabex.kassa.service.kkm;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.atol.drivers10.fptr.IFptr;
import ru.melvabex.kassa.config.IndustryProps;
import ru.melvabex.kassa.dto.FiscalReceiptInfo;
import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.ShiftState;
import ru.melvabex.kassa.dto.ZReportInfo;
import ru.melvabex.kassa.exception.KkmErrorStatus;
import ru.melvabex.kassa.exception.KkmStatusException;


/**
 * The generated constructor takes the final fields: the driver, the industry properties, the
 * application state and the two configured values. The Duration and attempt fields are not final
 * and keep their initial values unless code in the same package changes them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationKkmImpl implements OperationKkm {

    /**
     * The single driver instance. Every operation sets parameters with setParam and then calls a
     * method, so two operations must never interleave on it.
     */
    private final IFptr fptr;
    private final IndustryProps industryProps;

    /**
     * Holds the cached shift state, the shift expiry, the report flags and the retry counter. This
     * class updates it after device queries, so getLastShiftState can answer without touching the
     * device.
     */
    private final ApplicationState applicationState;
    /**
     * The last failure raised through exec, throwKkmStatusException or a rejected mark. It is
     * volatile because getLastError, which is not synchronized, reads it from other threads.
     * checkKkmStatus resets it to null once every status flag passes.
     */
    private volatile KkmStatusException lastError = null;

    /**
     * Set by exec when the driver error code is a connection error. openKKMIfClosed then closes
     * and reopens the driver even though isOpened still reports true, and clears this flag after a
     * successful open.
     */
    private volatile boolean connectionLost = false;

    /**
     * How long sale polls checkDocumentClosed after closeReceipt before it stops waiting and
     * checks the closed flag anyway.
     */
    Duration documentCloseWait = Duration.ofSeconds(90);

    /**
     * Upper bound for continuePrint retries after a registered receipt failed to print; reaching
     * it only logs.
     */
    Duration printWait = Duration.ofMinutes(3);

    /**
     * Shared wait limit for the Z report in closeShift and the X report in printXReport.
     */
    Duration reportWait = Duration.ofSeconds(90);

    /**
     * Wait per attempt for a mark check to report completion. With 5 attempts, a persistent outage
     * costs about 5 × 90 s = 7.5 minutes before the first failure is raised.
     */
    Duration markValidationWait = Duration.ofSeconds(90);

    int markValidationAttempts = 5;

    /**
     * After all attempts time out, mark checks fail immediately for this long instead of waiting
     * again.
     */
    Duration markValidationOutageCooldown = Duration.ofMinutes(2);

    /**
     * Epoch milliseconds until which validateMarkingCode throws at once. 0 means no outage, and
     * any completed check resets it to 0.
     */
    private volatile long markValidationOutageUntil = 0;

    /**
     * Sent with electronic receipts whose phone or email is null.
     */
    @Value("${app.receipt.defaultEmail}")
    private final String receiptDefaultEmail;

    /**
     * When true, a mark whose check result lacks a required bit is declined and the sale fails.
     * When false, such marks are still accepted and only logged.
     */
    @Value("${app.marking.reject-denied:false}")
    private final boolean rejectDeniedMarks;

    /**
     * Reads the shift state once at startup to fill the cache. A failure is only logged, so the
     * bean is still created when the device does not answer.
     */
    @PostConstruct
    public void init() {
        log.debug("Initializing OperationKkm in postConstruct");
        try {
            readSaveKkmShiftState();
        } catch (KkmStatusException e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public KkmStatusException getLastError() {
        return lastError;
    }

    /**
     * Connects and rejects the device if any status flag is bad. It logs in and opens a shift only
     * when the cached state, just refreshed by checkKkmStatus, is CLOSED.
     */
    @Override
    public synchronized void openShiftForSale(Receipt receipt) throws KkmStatusException {
        openKKMIfClosed();
        checkKkmStatus();
        if (applicationState.getLastShiftState() == ShiftState.CLOSED) {
            login(receipt);
            openShift();
        }
    }

    /**
     * Shared start of sale: connect, run the status checks (which also refresh the shift state)
     * and log in the receipt's employee.
     */
    private void connectAndLogin(Receipt receipt) throws KkmStatusException {
        openKKMIfClosed();
        checkKkmStatus();
        login(receipt);
    }

    /**
     * The employee name goes into parameter 1021 before operatorLogin; a rejected login throws
     * OPERATOR_LOGIN_FAILED.
     */
    private void login(Receipt receipt) throws KkmStatusException {
        fptr.setParam(1021, receipt.getEmployName());
        exec(fptr.operatorLogin(), KkmErrorStatus.OPERATOR_LOGIN_FAILED);
    }

    /**
     * Full sale or return. Any KkmStatusException raised between openReceipt and closeReceipt
     * cancels the receipt before it is rethrown; if the cancel itself fails, its exception
     * replaces the original one.
     */
    @Override
    public synchronized FiscalReceiptInfo sale(Receipt receipt) throws KkmStatusException {
        long startedAt = System.currentTimeMillis();
        connectAndLogin(receipt);
        if (applicationState.getLastShiftState() == ShiftState.CLOSED) {
            openShift();
        }
        // Marks are validated before the receipt is opened, so a rejected or unreachable mark
        // check fails the sale without leaving an open receipt. The resulting map is passed on to
        // registration.
        Map<Long, Long> positionsValidateResult = validatePositions(receipt.getPositions());
        // Only sale and return are accepted: sale sets 65545 to 1, return sets it to 2, and
        // anything else fails before a receipt is opened.
        if (receipt.isSale()) {
            fptr.setParam(65545, 1);
        } else if (receipt.isReturnOfCheck()) {
            fptr.setParam(65545, 2);
        } else {
            throw new IllegalArgumentException("ID = %d Unknown operation = %s".formatted(receipt.getId(), receipt.getOperationCode()));
        }
        // An electronic receipt uses the customer's phone or email, falling back to
        // receiptDefaultEmail, and sets 65572 to true. Paper receipts set neither.
        if (!receipt.isPaperReceipt()) {
            fptr.setParam(1008, receipt.getPhoneOrEmail() == null ? receiptDefaultEmail : receipt.getPhoneOrEmail() );
            fptr.setParam(65572, true);
        }
        exec(fptr.openReceipt(), KkmErrorStatus.OPEN_RECEIPT_FAILED);
        try {
            openedReceiptOperations(receipt, positionsValidateResult);
        } catch (KkmStatusException e) {
            cancelReceipt();
            throw e;
        }

        // The polling state below only feeds the warning log. answered becomes false only when the
        // deadline passes while the document still reports not closed.
        int noAnswerPolls = 0;
        long noAnswerStart = 0;
        long noAnswerCode = 0;
        String noAnswerDesc = null;
        long answerDeadline = System.currentTimeMillis() + documentCloseWait.toMillis();
        boolean answered = true;
        // Polls every 300 ms. With the default 90 s wait, an unresponsive device is polled about
        // 300 times before the loop stops.
        while (fptr.checkDocumentClosed() < 0) {
            if (noAnswerPolls++ == 0) {
                noAnswerStart = System.currentTimeMillis();
            }
            noAnswerCode = fptr.errorCode();
            noAnswerDesc = fptr.errorDescription();
            if (System.currentTimeMillis() > answerDeadline) {
                answered = false;
                break;
            }
            sleepMs(300);
        }
        if (noAnswerPolls > 0) {
            log.warn("KKT-NOT-RESPONDING ID = {} kkt was unresponsive for {} ms after closing receipt ({} polls, {}), last error [{}: {}]",
                    receipt.getId(),
                    System.currentTimeMillis() - noAnswerStart,
                    noAnswerPolls,
                    answered ? "answered in the end" : "gave up waiting",
                    noAnswerCode,
                    noAnswerDesc);
        }
        // Whatever the poll outcome, the closed flag 65644 decides. If it is false, the receipt is
        // cancelled and DOCUMENT_IS_NOT_CLOSED is thrown.
        if (!fptr.getParamBool(65644)) {
            log.error("CANCEL RECEIPT ID = {} Document not closed after receipt", receipt.getId());
            cancelReceipt();
            throwKkmStatusException(KkmErrorStatus.DOCUMENT_IS_NOT_CLOSED);
        }
        boolean printFailureReported = false;
        // When 65709 is false, continuePrint is retried every 500 ms and only the first failure is
        // logged. Giving up does not throw, because the receipt is already registered.
        if (!fptr.getParamBool(65709)) {
            long printDeadline = System.currentTimeMillis() + printWait.toMillis();
            while (fptr.continuePrint() < 0) {
                if (!printFailureReported) {
                    log.error("ID = {} Failed to print document [{}: {}]",
                            receipt.getId(), fptr.errorCode(), fptr.errorDescription());
                    printFailureReported = true;
                }
                if (System.currentTimeMillis() > printDeadline) {
                    log.error("ID = {} giving up on printing after {}, the receipt is already fiscalised",
                            receipt.getId(), printWait);
                    break;
                }
                sleepMs(500);
            }
        }
        log.info("SALE ID = {} {} sum = {} positions = {} paper = {} took = {} ms",
                receipt.getId(),
                receipt.isCash() ? "cash" : "cashless",
                receipt.getReducedSum(),
                receipt.getPositions().size(),
                receipt.isPaperReceipt(),
                System.currentTimeMillis() - startedAt);
        // If the fiscal data cannot be read after a completed sale, an empty FiscalReceiptInfo is
        // returned instead of failing the sale.
        try {
            return readFiscalResult();
        } catch (KkmStatusException ex) {
            log.warn("can't get fiscal information. error: {}", ex.getMessage());
            return FiscalReceiptInfo.builder().build();
        }
    }

    /**
     * Returns at once when the driver is open and no connection error was seen. Otherwise a stale
     * open driver is closed, settings are reapplied, the driver is opened and the cached shift
     * state is reread.
     */
    private void openKKMIfClosed() throws KkmStatusException {
        if (fptr.isOpened() && !connectionLost) {
            return;
        }
        if (fptr.isOpened()) {
            log.warn("KKT-RECONNECT connection to the kkt was lost, reopening the driver");
            fptr.close();
        }
        reconnectDriverToService();
        // If open fails, exec throws and connectionLost stays set (or is set for a connection
        // error code), so the next call tries again.
        exec(fptr.open(), KkmErrorStatus.FRPT_OPEN_FAILED);
        connectionLost = false;
        log.info("KKM OPENED {}", kkmPassport());
        readSaveKkmShiftState();
    }

    /**
     * A non-zero result from applySingleSettings is logged, not thrown; the following open decides
     * whether the device is reachable.
     */
    private void reconnectDriverToService() {
        if (fptr.applySingleSettings() != 0) {
            log.warn("KKT-RECONNECT driver settings were not applied [{}: {}], opening anyway",
                    fptr.errorCode(), fptr.errorDescription());
        }
    }

    /**
     * Runs on shutdown; a failed close is only logged.
     */
    @PreDestroy
    synchronized void closeKkm() {
        if (!fptr.isOpened()) {
            return;
        }
        if (fptr.close() != 0) {
            log.warn("KKM CLOSE FAILED [{}: {}], the driver service may keep the port busy",
                    fptr.errorCode(), fptr.errorDescription());
            return;
        }
        log.info("KKM CLOSED, the port is released");
    }

    /**
     * Returns an empty string instead of throwing when the query fails or the driver throws a
     * RuntimeException.
     */
    @Override
    public synchronized String getSerialNumber() {
        try {
            fptr.setParam(65587, 0);
            if (fptr.queryData() != 0) {
                return "";
            }
            return fptr.getParamString(65559);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Builds a one-line description for log messages. Any failure becomes text instead of an
     * exception.
     */
    private String kkmPassport() {
        try {
            fptr.setParam(65587, 0);
            if (fptr.queryData() != 0) {
                return "(kkt info unavailable: " + fptr.errorDescription() + ")";
            }
            return "model = %s, serial = %s, ffd = %d, shift no %d".formatted(
                    fptr.getParamString(65603),
                    fptr.getParamString(65559),
                    fptr.getParamInt(65629),
                    fptr.getParamInt(65599));
        } catch (RuntimeException e) {
            return "(kkt info unavailable: " + e + ")";
        }
    }

    /**
     * Runs while a receipt is open: header text, positions, an optional sales notice for marking
     * receipts, the total, footer, payment type and closeReceipt. A KkmStatusException from here
     * is cancelled by sale.
     */
    private void openedReceiptOperations(Receipt receipt, Map<Long, Long> positionsValidateResult) throws KkmStatusException {
        if (receipt.getHeadStr() != null && !receipt.getHeadStr().isEmpty()) {
            fptr.setParam(65536, receipt.getHeadStr());
            fptr.printText();
        }

        var regPosResult = regPositions(receipt.getPositions(), positionsValidateResult);
        // For marking receipts, 1011 is set to 2 and writeSalesNotice is called after all
        // positions are registered.
        if (receipt.isMarking()) {
            fptr.setParam(1011, 2);
            fptr.writeSalesNotice();
        }

        double sumPositions = regPosResult.sumPositions();
        String positionsString = regPosResult.positionsString();
        // The total passed to receiptTotal is the sum the device reports under 65600, not the
        // local sum, so the total always matches the device's own figure.
        fptr.setParam(65587, 15);
        exec(fptr.queryData(), KkmErrorStatus.QUERY_FAILED);
        double sumReceipt = fptr.getParamDouble(65600);
        fptr.setParam(65613, sumReceipt);
        exec(fptr.receiptTotal(), KkmErrorStatus.RECEIPT_TOTAL_FAILED);
        // Both comparisons only log. For example, a device sum of 100.00 against a local sum of
        // 100.01 logs INCORRECT-SUMM, but the receipt still closes.
        if (Math.abs(sumPositions - sumReceipt) > 0.001) {
            log.error("INCORRECT-SUMM ID = {} fiscalSum = {} factSum = {}\n{}",
                    receipt.getId(), sumReceipt, sumPositions, positionsString);
        }
        if (Math.abs(receipt.getReducedSum() - sumReceipt) > 0.001) {
            log.error("INCORRECT-TOTAL ID = {} reducedSum = {} fiscalSum = {}\n{}",
                    receipt.getId(), receipt.getReducedSum(), sumReceipt, positionsString);
        }

        if (receipt.getFooterStr() != null && !receipt.getFooterStr().isEmpty()) {
            fptr.setParam(65536, receipt.getFooterStr());
            fptr.printText();
        }
        // The payment type, 0 for cash or 1 for cashless, is set in 65564 right before
        // closeReceipt.
        if (receipt.isCash()) {
            fptr.setParam(65564, 0);
        } else if (receipt.isCashless()) {
            fptr.setParam(65564, 1);
        } else {
            // Cancels the open receipt here, because sale's catch handles only KkmStatusException.
            // It then waits one second and throws.
            cancelReceipt();
            sleepMs(1000);
            throw new IllegalArgumentException("ID = %d Unknown operation = %s".formatted(receipt.getId(), receipt.getOperationCode()));
        }
        exec(fptr.closeReceipt(), KkmErrorStatus.CLOSE_RECEIPT_FAILED);
    }

    private void cancelReceipt() throws KkmStatusException {
        exec(fptr.cancelReceipt(), KkmErrorStatus.CANCEL_FAILED);

    }

    /**
     * Returns results only for marking positions, keyed by position id, so positions sharing an id
     * keep the last result. The first failing check throws and stops the loop.
     */
    private Map<Long, Long> validatePositions(List<Receipt.Position> positions) throws KkmStatusException {
        Map<Long, Long> positionsValidateResult = new HashMap<>();
        for (Receipt.Position position : positions) {
            Long resultValidation = validateMarkingCode(position);
            if (resultValidation != null) {
                positionsValidateResult.put(position.getId(), resultValidation);
            }
        }
        return positionsValidateResult;
    }

    /**
     * Builds the industry TLV for a marking position. Non-GisMt marks use the mdlp properties,
     * GisMt marks with a request id use the product properties, and GisMt marks without one get no
     * TLV. utilFormTlv combines the four tags, and the bytes are read back from 65624.
     */
    private byte[] regIndustryInfo(Receipt.Position position) {
        if (!position.isMarking()) {
            return new byte[0];
        }
        IndustryProps.IndustryProp industryProp;
        if (!position.isGisMt()) {
            industryProp = industryProps.getMdlp();
        } else if (position.getReqId() != null) {
            industryProp = industryProps.getProduct();
        } else {
            log.debug("permitModeCodeCheck has no information about %s, roznId = %d".formatted(position.getName(), position.getId()));
            return new byte[0];
        }
        fptr.setParam(1262, industryProp.getId());
        fptr.setParam(1263, industryProp.getDate());
        fptr.setParam(1264, industryProp.getNumber());
        fptr.setParam(1265, getVal_1265(position));
        fptr.utilFormTlv();
        return fptr.getParamByteArray(65624);
    }

    /**
     * Joins key=value pairs with '&' and drops null values; the pairs come from a HashMap, so
     * their order is not fixed. Non-GisMt marks add tm and sid. A non-empty request id adds UUID
     * and Time, plus Inst and Ver when the position is not online. Example: a non-GisMt mark with
     * subject id S and no request id yields tm=mdlp and sid=S joined by '&'.
     */
    public String getVal_1265(Receipt.Position position) {
        Map<String, String> map = new HashMap<>();
        if (position.isMarking() && !position.isGisMt()) {
            map.put("tm", "mdlp");
            map.put("sid", position.getReceipt().getMarkingSubjectId());
        }
        if (position.getReqId() != null && !position.getReqId().isEmpty()) {
            map.put("UUID", position.getReqId());
            map.put("Time", position.getReqTimestamp());
            if (!position.isOnline()) {
                map.put("Inst", position.getInst());
                map.put("Ver", position.getVersion());
            }
        }
        return map.entrySet().stream()
                .filter(p -> p.getValue() != null)
                .map(param -> param.getKey() + "=" + param.getValue())
                .collect(Collectors.joining("&"));
    }

    /**
     * Fills the parameters for one fptr.registration call. Marking positions are registered as
     * quantity 1.0 at a price equal to the whole position sum. Other positions use the given price
     * and quantity, with the explicit position sum 65634 only when withPositionSum is set.
     */
    private void setRegistrationParams(Receipt.Position position,  boolean isMarkingPos, double price, double quantity,
                                       double posSum, byte[] industryInfo, Map<Long, Long> positionValidateResult,
                                       boolean withPositionSum) {
        fptr.setParam(65631, position.getName());
        fptr.setParam(65632, isMarkingPos ? posSum : price);
        fptr.setParam(65633, isMarkingPos ? 1.0 : quantity);
        if (withPositionSum) {
            fptr.setParam(65634, posSum);
        }
        fptr.setParam(2108, 0);
        fptr.setParam(65569, getTaxTypeBySupplierVatRate(position.getNdsSize()));
        fptr.setParam(65570, 0);
        // 1212 is 33 for marking positions and 1 for others; 1214 is always 4.
        fptr.setParam(1212, isMarkingPos ? 33 : 1);
        fptr.setParam(1214, 4);
        if (isMarkingPos) {
            // A marking position must carry a non-null data matrix; the debug line logs its
            // ISO-8859-1 bytes in hex.
            String dm = position.getDatamatrix();
            log.debug("DM bytes: {}", HexFormat.of().formatHex(dm.getBytes(StandardCharsets.ISO_8859_1)));
            fptr.setParam(65760, dm);
            warnIfOverWholePack(position);
            // Fractional pack sales set 65846 to 2 and pass the fraction string, just as
            // validateMarkingCode does, so registration matches what was validated.
            if (isFractionalPackSale(position)) {
                fptr.setParam(65846, 2);
                fptr.setParam(65853,
                        fractionalQuantity(position));
            } else {
                fptr.setParam(65846, 1);
            }
            fptr.setParam(65826, 256);
            // Relies on validatePositions having stored a result under this position id.
            Long resultValidation = positionValidateResult.get(position.getId());
            fptr.setParam(65886, resultValidation.longValue());
            fptr.setParam(65852, 0);
            // Empty industry info, from GisMt positions without a request id, leaves 1260 unset.
            if (industryInfo.length > 0) {
                fptr.setParam(1260, industryInfo);
            }
        }
    }

    /**
     * True only when 0 < quantity < 1 and the pack holds more than one item, e.g. 0.5 of a pack of
     * 10. A quantity of 1.5, or a pack size of 1 or null, gives false.
     */
    static boolean isFractionalPackSale(Receipt.Position position) {
        return position.getProductInPack() != null
                && position.getProductInPack() > 1
                && position.getQuantity() > 0
                && position.getQuantity() < 1;
    }

    /**
     * Rounds quantity × pack size to whole items: 0.5 of 10 gives "5/10", and 0.33 of 3 gives
     * round(0.99) = 1, so "1/3".
     */
    static String fractionalQuantity(Receipt.Position position) {
        long outcomeCount = Math.round(position.getQuantity() * position.getProductInPack());
        return "%d/%d".formatted(outcomeCount, position.getProductInPack());
    }

    /**
     * Only logs. A quantity above 1 with a real fractional part, e.g. 1.5 of a pack of 10, is
     * still registered as one piece, because marking positions always use quantity 1.0. Fractions
     * within QUANTITY_NOISE of a whole number, such as 2.0005, count as whole.
     */
    private static void warnIfOverWholePack(Receipt.Position position) {
        Integer inPack = position.getProductInPack();
        if (inPack == null || inPack <= 1) {
            return;
        }
        double quantity = position.getQuantity();
        double fraction = quantity - Math.floor(quantity);
        if (quantity > 1 && fraction > QUANTITY_NOISE && fraction < 1 - QUANTITY_NOISE) {
            log.warn("FRACTIONAL-OVER-PACK position {} quantity {} does not fit one pack of {}, registered as a whole piece",
                    position.getId(), quantity, inPack);
        }
    }

    /**
     * Sorts the given list in place by id, so the receipt's positions stay reordered, then
     * registers each position with positive price and sum. Returns the sum of the registered
     * absolute sums and a text listing for the mismatch logs.
     */
    RegPosResult regPositions(List<Receipt.Position> positions,
                              Map<Long, Long> positionValidateResult) throws KkmStatusException {
        StringBuilder positionsString = new StringBuilder();
        double sumPositions = 0;
        positions.sort(Comparator.comparing(Receipt.Position::getId));
        for (Receipt.Position position : positions) {
            // A position with zero or negative price or sum is skipped silently and counts toward
            // neither result. NaN also fails the comparison and is skipped.
            if (!(position.getPrice() > 0 && position.getSum() > 0)) {
                continue;
            }
            boolean isMarkingPos = position.isMarking();
            byte[] industryInfo = isMarkingPos ? regIndustryInfo(position) : new byte[0];
            double posSum = Math.abs(position.getSum());
            sumPositions += posSum;
            double quantity = Math.abs(position.getQuantity());

            // A non-marking position whose price × quantity is off by at least half a kopeck gets
            // the explicit position sum. Example: 3 × 3.33 = 9.99 against 10.00 is off by 0.01, so
            // 10.00 goes into 65634. 6 × 3.33 = 19.98 against 20.00 is off by 0.02, which exceeds
            // 0.015 and is split instead.
            double mismatch = Math.abs(position.getPrice() * quantity - posSum);
            boolean withPositionSum = !isMarkingPos && mismatch >= 0.005;
            positionsString.append(position.getId()).append(" ").append(position.getName())
                    .append(" ").append(position.getQuantity()).append(" * ")
                    .append(position.getPrice()).append(" = ")
                    .append(position.getSum());
            // a sum that no single price matches is registered as two lines with prices one kopeck apart
            SplitRegistration split = withPositionSum && mismatch > 0.015
                    ? SplitRegistration.of(posSum, quantity) : null;
            // Split lines are registered without the position sum. The second line is skipped when
            // the kopecks divide evenly (restQuantity 0).
            if (split != null) {
                log.info("SPLIT-POSITION position {} {} * {} = {} does not fit one kkt price, registered as {}",
                        position.getId(), position.getQuantity(), position.getPrice(), position.getSum(), split);
                positionsString.append(" (").append(split).append(")\n");
                setRegistrationParams(position, false, split.price(), split.quantity(), split.sum(),
                        industryInfo, positionValidateResult, false);
                exec(fptr.registration(), KkmErrorStatus.REGISTRATION_POSITION_FAILED);
                if (split.restQuantity() > 0) {
                    setRegistrationParams(position, false, split.restPrice(), split.restQuantity(), split.restSum(),
                            industryInfo, positionValidateResult, false);
                    exec(fptr.registration(), KkmErrorStatus.REGISTRATION_POSITION_FAILED);
                }
                continue;
            }
            positionsString.append("\n");
            setRegistrationParams(position, isMarkingPos, position.getPrice(), quantity, posSum, industryInfo,
                    positionValidateResult, withPositionSum);
            // If the device rejects a registration that carried the explicit position sum, it is
            // retried once without it. Rejections without the position sum fail at once through
            // exec.
            int rc = fptr.registration();
            if (rc != 0 && withPositionSum) {
                log.warn("kkt rejected POSITION_SUM for position {} [{}], registering without it",
                        position.getId(), fptr.errorDescription());
                setRegistrationParams(position, isMarkingPos, position.getPrice(), quantity, posSum, industryInfo,
                        positionValidateResult, false);
                rc = fptr.registration();
            }
            exec(rc, KkmErrorStatus.REGISTRATION_POSITION_FAILED);
        }
        return new RegPosResult(sumPositions, positionsString.toString());
    }

    /**
     * Null or 0 gives 6, 10 gives 2, and every other value gives 13.
     */
    protected int getTaxTypeBySupplierVatRate(Integer ndsSize) {
        if (ndsSize == null || ndsSize.equals(0)) {
            return 6;
        } else if (ndsSize.equals(10)) {
            return 2;
        } else {
            return 13;
        }
    }

    /**
     * Logs in under a fixed administrator name, reads the shift counters and runs the Z report;
     * unlike sale, no status check runs first. The cached state becomes CLOSED even if the wait
     * times out, and the zReport flag is cleared in finally in every case.
     */
    @Override
    public synchronized ZReportInfo closeShift() throws KkmStatusException {
        try {
            openKKMIfClosed();
            fptr.setParam(1021, "Администратор");
            exec(fptr.operatorLogin(), KkmErrorStatus.OPERATOR_LOGIN_FAILED);

            // The counters are read before report is issued. Their read failures never stop the
            // report.
            var zReport = readShiftTotals();
            fptr.setParam(65546, 0);
            exec(fptr.report(), KkmErrorStatus.REPORT_FAILED);
            boolean firstIteration = true;
            long closeDeadline = System.currentTimeMillis() + reportWait.toMillis();
            // Polls every 500 ms up to reportWait. The first failed poll is logged as an error,
            // and a timeout only logs.
            while (fptr.checkDocumentClosed() < 0) {
                if (firstIteration) {
                    log.error("Shift is not closed {}", fptr.errorDescription());
                    firstIteration = false;
                }
                if (System.currentTimeMillis() > closeDeadline) {
                    log.error("Z-REPORT gave up waiting for the kkt after {} [{}: {}]",
                            reportWait, fptr.errorCode(), fptr.errorDescription());
                    break;
                }
                sleepMs(500);
            }
            applicationState.setLastShiftState(ShiftState.CLOSED);
            log.info("close Shift. Z-report printed");
            fptr.clearMarkingCodeValidationResult();
            return addZReportDocument(zReport).build();
        } finally {
            applicationState.setZReport(false);
        }
    }

    /**
     * Reads each counter separately, and a failed one becomes null without stopping the others. A
     * RuntimeException from the driver ends reading and stores its text in totalsError, keeping
     * the fields set so far.
     */
    private ZReportInfo.ZReportInfoBuilder readShiftTotals() {
        ZReportInfo.ZReportInfoBuilder builder = ZReportInfo.builder();
        try {
            fptr.setParam(65587, 14);
            if (fptr.queryData() == 0) {
                // The shift number comes from query 14, the same one readSaveKkmShiftState uses;
                // it stays unset if that query fails.
                builder.shiftNumber(fptr.getParamInt(65599));
            }
            Double cash = paymentSum(1, 0, "sell cash");
            Double electronically = paymentSum(1, 1,
                    "sell electronically");
            Double other = otherPaymentsSum(1, "sell");
            Double sellSum = shiftTotal(1, "sell");
            Double sellCount = receiptCount(1, "sell");
            Double returnCash = paymentSum(2, 0, "return cash");
            Double returnElectronically = paymentSum(2, 1,
                    "return electronically");
            Double returnOther = otherPaymentsSum(2, "return");
            Double returnSum = shiftTotal(2, "return");
            Double returnCount = receiptCount(2, "return");
            // When the sell total could not be read, it is rebuilt from the payment sums and
            // flagged with sellSumFromPayments. The return total gets the same fallback without a
            // flag.
            boolean sellSumFromPayments = sellSum == null;
            if (sellSumFromPayments) {
                sellSum = sumOfPayments(cash, electronically, other);
                log.warn("Z-REPORT-TOTALS-FAILED shift total for sell is not available, taken from payments = {}", sellSum);
            }
            if (returnSum == null) {
                returnSum = sumOfPayments(returnCash, returnElectronically, returnOther);
            }
            builder.sellCount(trustedCount(sellCount, sellSum, "sell"))
                    .sellSum(sellSum)
                    .sellSumFromPayments(sellSumFromPayments)
                    .cash(cash)
                    .electronically(electronically)
                    .other(other)
                    .returnCount(trustedCount(returnCount, returnSum, "return"))
                    .returnSum(returnSum)
                    .returnCash(returnCash)
                    .returnElectronically(returnElectronically)
                    .returnOther(returnOther);
        } catch (RuntimeException e) {
            log.error("Z-REPORT-TOTALS-FAILED cannot read shift counters: {}", e.toString(), e);
            builder.totalsError(e.toString());
        }
        return builder;
    }

    /**
     * Adds the non-null values and returns null only when all are null. Example: (100.0, null,
     * 50.0) gives 150.0, and (null, null) gives null.
     */
    private static Double sumOfPayments(Double... payments) {
        Double total = null;
        for (Double payment : payments) {
            if (payment != null) {
                total = (total == null ? 0 : total) + payment;
            }
        }
        return total;
    }

    /**
     * A count of 0 next to a positive sum is stored as unknown, e.g. count 0 with sum 1500.0
     * returns null. A count of 0 with a sum of 0 or null is kept.
     */
    private static Double trustedCount(Double count, Double sum, String what) {
        if (count != null && count == 0 && sum != null && sum > 0) {
            log.warn("Z-REPORT-TOTALS-FAILED {} receipt count came back as 0 while the shift total is {}, storing it as unknown",
                    what, sum);
            return null;
        }
        return count;
    }

    /**
     * Adds the serial, document number, fiscal sign and date, fnSerial and registration number.
     * Each query that fails just leaves its fields out, and a RuntimeException stops the rest
     * while keeping what was already read.
     */
    private ZReportInfo.ZReportInfoBuilder addZReportDocument(ZReportInfo.ZReportInfoBuilder builder) {
        try {
            fptr.setParam(65587, 0);
            if (fptr.queryData() == 0) {
                builder.kktSerial(fptr.getParamString(65559));
            }
            fptr.setParam(65622, 5);
            if (fptr.fnQueryData() == 0) {
                builder.documentNumber(String.valueOf(fptr.getParamInt(65598)))
                        .fiscalSign(String.valueOf(fptr.getParamInt(65626)))
                        .documentDateTime(fptr.getParamDateTime(65590));
            }
            fptr.setParam(65622, 2);
            if (fptr.fnQueryData() == 0) {
                builder.fnSerial(fptr.getParamString(65559));
            }
            fptr.setParam(65622, 9);
            if (fptr.fnQueryData() == 0) {
                builder.regNumber(fptr.getParamString(65894));
            }
        } catch (RuntimeException e) {
            log.warn("cannot read z-report document details: {}", e.toString());
        }
        return builder;
    }

    /**
     * Runs queryData with the parameters the caller has just set and reports whether it succeeded,
     * logging the driver error otherwise.
     */
    private boolean counterRead(String what) {
        int rc = fptr.queryData();
        if (rc != 0) {
            log.warn("Z-REPORT-TOTALS-FAILED {} not read, driver says [{}: {}]", what, fptr.errorCode(), fptr.errorDescription());
            return false;
        }
        return true;
    }

    /**
     * The integer count is widened to Double, so a failed read can be returned as null.
     */
    private Double receiptCount(int receiptType, String what) {
        fptr.setParam(65587, 26);
        fptr.setParam(65545, receiptType);
        return counterRead(what + " receipt count") ? (double) fptr.getParamInt(65625) : null;
    }

    private Double shiftTotal(int receiptType, String what) {
        fptr.setParam(65587, 45);
        fptr.setParam(65545, receiptType);
        return counterRead(what + " shift total") ? fptr.getParamDouble(65613) : null;
    }

    /**
     * readShiftTotals reads payment types 0 and 1 directly; types 2 to 4 are added up in
     * otherPaymentsSum.
     */
    private Double paymentSum(int receiptType, int paymentType, String what) {
        fptr.setParam(65587, 7);
        fptr.setParam(65545, receiptType);
        fptr.setParam(65564, paymentType);
        return counterRead(what + " payment sum") ? fptr.getParamDouble(65613) : null;
    }

    /**
     * Adds up payment types 2, 3 and 4. It returns a value if at least one of them was read, and
     * null only when none could be read.
     */
    private Double otherPaymentsSum(int receiptType, String what) {
        double sum = 0;
        boolean any = false;
        for (int paymentType : new int[]{2, 3, 4}) {
            Double value = paymentSum(receiptType, paymentType, what + " other payment " + paymentType);
            if (value != null) {
                sum += value;
                any = true;
            }
        }
        return any ? sum : null;
    }

    /**
     * Opens the driver if needed and prints the X report without a login or status check. The wait
     * loop matches closeShift, and the xReport flag is cleared in finally.
     */
    @Override
    public synchronized void printXReport() throws KkmStatusException {
        try {
            openKKMIfClosed();
            fptr.setParam(65546, 1);
            exec(fptr.report(), KkmErrorStatus.REPORT_FAILED);
            boolean firstIteration = true;
            long xReportDeadline = System.currentTimeMillis() + reportWait.toMillis();
            while (fptr.checkDocumentClosed() < 0) {
                if (firstIteration) {
                    log.error("X-report error %s".formatted(fptr.errorDescription()));
                    firstIteration = false;
                }
                if (System.currentTimeMillis() > xReportDeadline) {
                    log.error("X-report gave up waiting for the kkt after {}", reportWait);
                    break;
                }
                sleepMs(500);
            }
            log.info("X-report printed");
        } finally {
            applicationState.setXReport(false);
        }
    }

    /**
     * Reads the state from the device rather than the cache and opens a shift only when it reports
     * CLOSED. It does not open the driver first.
     */
    @Override
    public synchronized void openShiftIfClosed() throws KkmStatusException {
        if (readSaveKkmShiftState() == ShiftState.CLOSED) {
            openShift();
        }
    }

    /**
     * Writes the current local time to the device first; a failure there is also reported as
     * SHIFT_OPEN_FAILED. After the shift opens, updateFnmKeys runs, the retry counter is reset and
     * the state is reread so the cache matches the device.
     */
    private void openShift() throws KkmStatusException {
        Calendar c = Calendar.getInstance();
        fptr.setParam(65590, c.getTime());
        exec(fptr.writeDateTime(), KkmErrorStatus.SHIFT_OPEN_FAILED);
        exec(fptr.openShift(), KkmErrorStatus.SHIFT_OPEN_FAILED);
        log.info("Shift is opened. {}", kkmPassport());
        fptr.updateFnmKeys();
        log.info("update Fnm Keys");
        applicationState.resetRetry();
        readSaveKkmShiftState();
    }

    /**
     * Returns the cached state without a device call and without taking the lock.
     */
    @Override
    public ShiftState getLastShiftState() {
        return applicationState.getLastShiftState();
    }

    /**
     * Query 14 gives the shift expiry from 65590, which is stored in the application state, and
     * the state code from 65592, which applyShiftState maps.
     */
    private ShiftState readSaveKkmShiftState() throws KkmStatusException {
        fptr.setParam(65587, 14);
        exec(fptr.queryData(), KkmErrorStatus.QUERY_FAILED);
        applicationState.setShiftExpiresAt(fptr.getParamDateTime(65590));
        return applyShiftState(fptr.getParamInt(65592));
    }

    /**
     * Maps 1 to OPENED, 0 to CLOSED, 2 to EXPIRED and any other code to UNKNOWN, then stores and
     * returns the result.
     */
    private ShiftState applyShiftState(long shiftState) {
        if (shiftState == 1) {
            applicationState.setLastShiftState(ShiftState.OPENED);
        } else if (shiftState == 0) {
            applicationState.setLastShiftState(ShiftState.CLOSED);
        } else if (shiftState == 2) {
            applicationState.setLastShiftState(ShiftState.EXPIRED);
        } else {
            applicationState.setLastShiftState(ShiftState.UNKNOWN);
        }
        return applicationState.getLastShiftState();
    }

    /**
     * Returns null for non-marking positions. Otherwise it starts a check, polls until the device
     * reports completion, then accepts or declines the code. A timed-out attempt is cancelled and
     * retried up to markValidationAttempts times. Driver errors from begin, status or accept throw
     * at once through exec and do not count as attempts.
     */
    private Long validateMarkingCode(Receipt.Position position) throws KkmStatusException {
        if (!position.isMarking()) {
            return null;
        }
        // During an outage window every mark fails without a device call.
        if (System.currentTimeMillis() < markValidationOutageUntil) {
            throwKkmStatusException(KkmErrorStatus.MARKING_VALIDATION_FAILED);
        }
        int attempt = 0;
        while (true) {
            attempt++;
            // All parameters are set again on each attempt, so every retry starts from the same
            // input.
            boolean fractional = isFractionalPackSale(position);
            fptr.setParam(65826, 256);
            fptr.setParam(65760, position.getDatamatrix());
            if (fractional) {
                fptr.setParam(65846, 2);
                fptr.setParam(65633, 1.0);
                fptr.setParam(65851, 0);
            } else {
                fptr.setParam(65846, 1);
            }
            fptr.setParam(65852, 0);

            if (fractional) {
                fptr.setParam(65853, fractionalQuantity(position));
            }
            exec(fptr.beginMarkingCodeValidation(), KkmErrorStatus.MARKING_VALIDATION_FAILED);
            long startTime = System.currentTimeMillis();
            boolean timedOut = false;
            // 65850 is read before the first status call, so a check that completes at once needs
            // no polling. After that, the status is refreshed every 500 ms until
            // markValidationWait has elapsed.
            while (!fptr.getParamBool(65850)) {
                if (System.currentTimeMillis() - startTime <= markValidationWait.toMillis()) {
                    exec(fptr.getMarkingCodeValidationStatus(), KkmErrorStatus.MARKING_VALIDATION_FAILED);
                    sleepMs(500);
                    continue;
                }
                log.warn("Timeout validating mark, roznId={} dm={}", position.getId(), position.getDatamatrix());
                int rcCancel = fptr.cancelMarkingCodeValidation();
                if (rcCancel != 0) {
                    log.error("cancelMarkingCodeValidation failed: {} {}", rcCancel, fptr.errorDescription());
                }
                timedOut = true;
                break;
            }
            // A completed check is judged on tag 2106 bits 1, 2 and 8, and all three must be set.
            // Example: 11 or 15 passes, 13 lacks bit 2 and fails, 3 lacks bit 8 and fails. Online
            // and offline errors are only logged and never block the mark.
            if (!timedOut) {
                long t2106 = fptr.getParamInt(65886);
                boolean reqSent = fptr.getParamBool(65878);
                long onlineError = fptr.getParamInt(65849);
                String onlineDesc = fptr.getParamString(65887);
                long offlineError = fptr.getParamInt(65848);
                boolean checked = (t2106 & T2106_CHECKED) != 0;
                boolean kpPositive = (t2106 & T2106_KP_POSITIVE) != 0;
                boolean statusCorrect = (t2106 & T2106_STATUS_CORRECT) != 0;
                boolean allowed = checked && kpPositive && statusCorrect;
                if (allowed && onlineError == 0 && offlineError == 0) {
                    log.debug("Mark check roznId={} t2106={} ok", position.getId(), t2106);
                } else {
                    log.warn("Mark check roznId={} t2106={} (checked={}, kpPositive={}, statusCorrect={}), reqSent={}, onlineError={} '{}', offlineError={}",
                            position.getId(), t2106, checked, kpPositive, statusCorrect, reqSent,
                            onlineError, onlineDesc, offlineError);
                }
                // A mark is declined only when rejectDeniedMarks is on. The reason names the first
                // missing bit, checked in the order: checked, code check, status. A failed decline
                // is logged, and the rejection is still thrown.
                if (!allowed && rejectDeniedMarks) {
                    int rcDecline = fptr.declineMarkingCode();
                    if (rcDecline != 0) {
                        log.error("declineMarkingCode failed: {} {}", rcDecline, fptr.errorDescription());
                    }
                    String reason = !checked ? "КМ не проверен"
                            : !kpPositive ? "некорректный код проверки (КП КМ отрицательный)"
                                    : "некорректный планируемый статус товара";
                    lastError = new KkmStatusException(KkmErrorStatus.MARKING_CODE_REJECTED, t2106, reason);
                    throw lastError;
                }
                // Any completed check, allowed or not, ends an outage. The value returned is
                // 65886, reread after acceptMarkingCode, and registration uses it for this
                // position.
                markValidationOutageUntil = 0;
                exec(fptr.acceptMarkingCode(), KkmErrorStatus.MARKING_ACCEPT_FAILED);

                return fptr.getParamInt(65886);
            }
            // Only timed-out attempts reach here. After the last one, the outage window starts and
            // the sale fails with MARKING_VALIDATION_FAILED.
            if (attempt >= markValidationAttempts) {
                // further checks fail fast until the cooldown is over
                markValidationOutageUntil = System.currentTimeMillis() + markValidationOutageCooldown.toMillis();
                log.error("MARK-VALIDATION-GAVE-UP roznId={} after {} attempts of {} each, "
                                + "fast-failing mark checks for {}",
                        position.getId(), attempt, markValidationWait, markValidationOutageCooldown);
                throwKkmStatusException(KkmErrorStatus.MARKING_VALIDATION_FAILED);
            }
        }
    }

    /**
     * Turns a non-zero driver return code into a KkmStatusException with the given status, the
     * code and the driver's description, and stores it in lastError before throwing.
     */
    private void exec(int rc, KkmErrorStatus status) throws KkmStatusException {
        if (rc != 0) {
            if (isConnectionError(fptr.errorCode())) {
                connectionLost = true;
            }
            lastError = new KkmStatusException(status, rc, fptr.errorDescription());
            throw lastError;
        }
    }

    /**
     * The seven driver error codes treated as a lost connection; any other code leaves the driver
     * as it is for the next call.
     */
    static boolean isConnectionError(int driverErrorCode) {
        return driverErrorCode == 1
                || driverErrorCode == 2
                || driverErrorCode == 704
                || driverErrorCode == 3
                || driverErrorCode == 4
                || driverErrorCode == 241
                || driverErrorCode == 402;
    }

    /**
     * Queries the device and throws on the first bad condition, in this order: expired shift, open
     * drawer, no paper, open cover, printer connection, printer error, cutter error, overheat,
     * blocked device. It also refreshes the cached shift state, and clears lastError only when
     * every check passes.
     */
    public synchronized void checkKkmStatus() throws KkmStatusException {
        fptr.setParam(65587, 0);
        exec(fptr.queryData(), KkmErrorStatus.QUERY_FAILED);


        if (applyShiftState(fptr.getParamInt(65592)) == ShiftState.EXPIRED) {
            throwKkmStatusException(KkmErrorStatus.SHIFT_EXPIRED);
        }

        if (fptr.getParamBool(65593)) {
            throwKkmStatusException(KkmErrorStatus.CASHDRAWER_OPENED);
        }

        // Unlike the other flags, 65594 must be true; false raises PAPER_EMPTY.
        if (!fptr.getParamBool(65594)) {
            throwKkmStatusException(KkmErrorStatus.PAPER_EMPTY);
        }

        if (fptr.getParamBool(65595)) {
            throwKkmStatusException(KkmErrorStatus.COVER_OPENED);
        }

        if (fptr.getParamBool(65605)) {
            throwKkmStatusException(KkmErrorStatus.PRINTER_CONNECTION_LOST);
        }

        if (fptr.getParamBool(65606)) {
            throwKkmStatusException(KkmErrorStatus.PRINTER_ERROR);
        }

        if (fptr.getParamBool(65607)) {
            throwKkmStatusException(KkmErrorStatus.CUT_ERROR);
        }

        if (fptr.getParamBool(65608)) {
            throwKkmStatusException(KkmErrorStatus.PRINTER_OVERHEAT);
        }

        if (fptr.getParamBool(65708)) {
            throwKkmStatusException(KkmErrorStatus.KKM_BLOCKED);
        }
        lastError = null;
    }

    private void throwKkmStatusException(KkmErrorStatus kkmErrorStatus) throws KkmStatusException {
        lastError = new KkmStatusException(kkmErrorStatus);
        throw lastError;
    }

    /**
     * An interrupt restores the interrupt flag and ends the current wait with an unchecked
     * exception, which passes through the callers' KkmStatusException handling.
     */
    private void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the serial and shift number, then the last document's number, sign and date via
     * fnQueryData with 4, then the fnSerial and the registration number. Any failed query throws,
     * and sale turns that into an empty result.
     */
    private FiscalReceiptInfo readFiscalResult() throws KkmStatusException {
        fptr.setParam(65587, 0);
        exec(fptr.queryData(), KkmErrorStatus.QUERY_FAILED);
        String kktSerial = fptr.getParamString(65559);
        long shiftNumber = fptr.getParamInt(65599);

        fptr.setParam(65622, 4);
        exec(fptr.fnQueryData(), KkmErrorStatus.QUERY_FAILED);
        long docNumber = fptr.getParamInt(65598);
        long fiscalSign = fptr.getParamInt(65626);
        Date fiscalDate = fptr.getParamDateTime(65590);

        fptr.setParam(65622, 2);
        exec(fptr.fnQueryData(), KkmErrorStatus.QUERY_FAILED);
        String fnSerial = fptr.getParamString(65559);

        fptr.setParam(65622, 9);
        exec(fptr.fnQueryData(), KkmErrorStatus.QUERY_FAILED);
        String regNumber = fptr.getParamString(65894);

        return FiscalReceiptInfo.builder()
                .fiscalTerminalNumber(kktSerial)
                .fiscalTerminalDatetime(fiscalDate)
                .fiscalTerminalSessionNumber(shiftNumber)
                .fiscalTerminalDocNumber(String.valueOf(docNumber))
                .fiscalSign(String.valueOf(fiscalSign))
                .fiscalSerial(fnSerial)
                .fiscalRegNum(regNumber)
                .build();
    }

    /**
     * The summed position sums and the listing text; openedReceiptOperations uses both only in its
     * mismatch logs.
     */
    record RegPosResult(double sumPositions, String positionsString){}

    static final double KKT_POSITION_SUM_TOLERANCE = 0.01;

    /**
     * Tolerance, in quantity units, for treating a quantity as whole or a fractional part as
     * noise.
     */
    private static final double QUANTITY_NOISE = 0.001;

    // bits of the mark processing result (tag 2106)
    private static final int T2106_CHECKED = 1;

    private static final int T2106_KP_POSITIVE = 2;

    private static final int T2106_STATUS_CHECKED = 4;

    private static final int T2106_STATUS_CORRECT = 8;

    private static final int T2106_STANDALONE = 16;

    /**
     * Two registrations that together hit a sum exactly in whole kopecks: n - r items at p kopecks
     * and r items at p + 1.
     */
    record SplitRegistration(double price, double quantity, double sum,
                             double restPrice, double restQuantity, double restSum) {

        /**
         * Works only for whole quantities of at least 2 (within QUANTITY_NOISE). It returns null
         * otherwise, or when the per-item price would be 0 kopecks. Example: 20.00 over 6 gives
         * 2000 kopecks, p = 333 and r = 2, so 4 × 3.33 = 13.32 plus 2 × 3.34 = 6.68, totalling
         * 20.00.
         */
        static SplitRegistration of(double posSum, double quantity) {
            if (quantity < 2
                    || Math.abs(quantity - Math.round(quantity)) > QUANTITY_NOISE) {
                return null;
            }
            long n = Math.round(quantity);
            long sumKop = Math.round(posSum * 100);
            long p = sumKop / n;
            long r = sumKop - p * n;
            if (p <= 0) {
                return null;
            }
            return new SplitRegistration(
                    p / 100.0, n - r, (n - r) * p / 100.0,
                    (p + 1) / 100.0, r, r * (p + 1) / 100.0);
        }

        /**
         * Prints the quantities as doubles, e.g. "4.0 * 3.33 + 2.0 * 3.34", and only the first
         * part when restQuantity is 0.
         */
        @Override
        public String toString() {
            String first = quantity + " * " + price;
            return restQuantity > 0 ? first + " + " + restQuantity + " * " + restPrice : first;
        }
    }
}
