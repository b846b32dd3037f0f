/*
 * Implements the driver's IFptr interface without talking to a device: almost every command does
 * nothing and returns 0, and errorCode() also returns 0, so every operation reports success. The
 * only state is a running receipt total. setParam(int, double) captures a price and a quantity
 * under two ids, registration() adds their product to receiptSum and clears them,
 * getParamDouble(65600) reads the total back, and closeReceipt() or cancelReceipt() reset
 * everything. The typed setParam overloads write ids and values to the log, while getParamBool and
 * getParamInt answer a few fixed ids with constants.
 */
package ru.melvabex.kassa.service.kkm;

import java.util.Base64;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Lombok generates the static log field used by the setParam overloads and utilFormTlv.
 */
@Slf4j
public class FptrTest implements IFptr {

    /**
     * Sum of quantity * price over every registration() since the last closeReceipt() or
     * cancelReceipt(). It starts at 0 and is read only through getParamDouble(65600).
     */
    private double receiptSum = 0;

    /**
     * Holds no native or device resources, so there is nothing to release.
     */
    public void destroy() {

    }

    public int logWrite(String s, int i, String s1) {
        return 0;
    }

    public int changeLabel(String s) {
        return 0;
    }

    public int showProperties(int i, long l) {
        return 0;
    }

    public String version() {
        return "";
    }

    public String wrapperVersion() {
        return "";
    }

    /**
     * Returns false even after open() has returned 0, because open() records no connection state.
     */
    @Override
    public boolean isOpened() {
        return false;
    }

    public int setSettings(String s) {
        return 0;
    }

    public String getSettings() {
        return "";
    }

    public void setSingleSetting(String s, String s1) {

    }

    public String getSingleSetting(String s) {
        return "";
    }

    /**
     * Always 0, so any caller that inspects the error after a command sees no error;
     * errorDescription() likewise returns an empty string.
     */
    @Override
    public int errorCode() {
        return 0;
    }

    @Override
    public String errorDescription() {
        return "";
    }

    public String errorRecommendation() {
        return "";
    }

    public String validateMergePositionsSupport() {
        return "";
    }

    public void resetError() {

    }

    /**
     * The value is only logged and never kept; only the double overload stores anything.
     */
    @Override
    public void setParam(int paramId, boolean value) {
        log.info("frpt setParam(%d,%b)".formatted(paramId, value));
    }

    @Override
    public void setParam(int paramId, int value) {
        log.info("frpt setParam(%d,%d)".formatted(paramId, value));
    }

    @Override
    public void setParam(int paramId, long value) {
        // The long goes through the same %d format as the int overload, so both log identically.
        log.info("frpt setParam(%d,%d)".formatted(paramId, value));
    }

    /**
     * price and quantity hold the last values set under ids 65632 and 65633. A repeated setParam
     * overwrites the value rather than adding to it, and registration() consumes both and resets
     * them to 0.
     */
    private double price;
    private double quantity;
    @Override
    public void setParam(int paramId, double value) {
        // Ids are matched exactly. Any other id is logged with %f and its value discarded.
        if (paramId == 65632) {
            price = value;
            log.info("frpt (PRICE) setParam(%d,%f)".formatted(paramId, value));
        } else if (paramId == 65633) {
            quantity = value;
            log.info("frpt tag(1023) setParam(%d,%f)".formatted(paramId, value));
        } else
            log.info("frpt setParam(%d,%f)".formatted(paramId, value));
    }

    @Override
    public void setParam(int paramId, String value) {
        // 65760 --> tag 2000
        if (paramId == 65760) {
            // The string is only logged; nothing is stored, so later calls cannot read it back.
            log.info("frpt datamatrix (tag 2000) setParam(%d,%s)".formatted(paramId, value));
        } else
            log.info("frpt setParam(%d,%s)".formatted(paramId, value));

    }

    @Override
    public void setParam(int paramId, Date value) {
        log.info("frpt setParam(%d,%s)".formatted(paramId, value));
    }

    @Override
    public void setParam(int paramId, byte[] value) {
        // Bytes are Base64-encoded so binary content appears as text in the log. A null array
        // makes encodeToString throw NullPointerException.
        log.info("frpt setParam(%d,%s)".formatted(paramId, Base64.getEncoder().encodeToString(value)));
    }

    /**
     * The setNonPrintableParam overloads discard their arguments silently, without even the
     * logging that setParam does.
     */
    public void setNonPrintableParam(int i, boolean b) {

    }

    public void setNonPrintableParam(int i, long l) {

    }

    public void setNonPrintableParam(int i, int i1) {

    }

    public void setNonPrintableParam(int i, double v) {

    }

    public void setNonPrintableParam(int i, String s) {

    }

    public void setNonPrintableParam(int i, Date date) {

    }

    public void setNonPrintableParam(int i, byte[] bytes) {

    }

    /**
     * The setUserParam overloads are likewise silent no-ops.
     */
    public void setUserParam(int i, boolean b) {

    }

    public void setUserParam(int i, long l) {

    }

    public void setUserParam(int i, int i1) {

    }

    public void setUserParam(int i, double v) {

    }

    public void setUserParam(int i, String s) {

    }

    public void setUserParam(int i, Date date) {

    }

    public void setUserParam(int i, byte[] bytes) {

    }

    /**
     * Answers true for four fixed ids and false for every other id. The answers never depend on
     * earlier calls.
     */
    @Override
    public boolean getParamBool(int paramId) {
        return switch (paramId) {
            case 65850 -> true;
            case 65594 -> true;
            case 65709 -> true;
            case 65644 -> true;
            default -> false;
        };
    }

    /**
     * Returns 1 for id 65886 and 0 for every other id, regardless of what was set.
     */
    @Override
    public long getParamInt(int paramId) {
        if (paramId == 65886) {
            return 1;
        }
        return 0;
    }

    /**
     * Only id 65600 returns live state, the running receiptSum. For example, price 100.5 and
     * quantity 2 followed by registration() gives 201.0; then price 10 and quantity 3 followed by
     * registration() gives 231.0.
     */
    @Override
    public double getParamDouble(int paramId) {
        if (paramId == 65600) {
            return receiptSum;
        }
        return 0;
    }

    @Override
    public String getParamString(int i) {
        return "";
    }

    /**
     * Returns null for every id, so callers must handle a null date.
     */
    @Override
    public Date getParamDateTime(int i) {
        return null;
    }

    /**
     * Returns an empty array, not null, for every id.
     */
    @Override
    public byte[] getParamByteArray(int i) {
        return new byte[0];
    }

    /**
     * Reports false for every id, including the ids that getParamBool, getParamInt and
     * getParamDouble answer.
     */
    public boolean isParamAvailable(int i) {
        return false;
    }

    @Override
    public int applySingleSettings() {
        return 0;
    }

    /**
     * Succeeds without opening any connection, and no state changes.
     */
    @Override
    public int open() {
        return 0;
    }

    @Override
    public int close() {
        return 0;
    }

    public int resetParams() {
        return 0;
    }

    /**
     * Generic command execution does nothing and reports success.
     */
    public int runCommand() {
        return 0;
    }

    public int beep() {
        return 0;
    }

    public int openDrawer() {
        return 0;
    }

    public int cut() {
        return 0;
    }

    public int devicePoweroff() {
        return 0;
    }

    public int deviceReboot() {
        return 0;
    }

    @Override
    public int openShift() {
        return 0;
    }

    public int resetSummary() {
        return 0;
    }

    public int initDevice() {
        return 0;
    }

    @Override
    public int queryData() {
        return 0;
    }

    public int cashIncome() {
        return 0;
    }

    public int cashOutcome() {
        return 0;
    }

    @Override
    public int openReceipt() {
        return 0;
    }

    /**
     * Clears the total together with any price or quantity that was set but not yet registered, so
     * the next receipt starts from 0.
     */
    @Override
    public int cancelReceipt() {
        quantity = 0;
        receiptSum = 0;
        price = 0;
        return 0;
    }

    /**
     * Resets exactly as cancelReceipt() does. Afterwards getParamDouble(65600) returns 0, so the
     * total must be read before closing.
     */
    @Override
    public int closeReceipt() {
        quantity = 0;
        receiptSum = 0;
        price = 0;
        return 0;
    }

    @Override
    public int checkDocumentClosed() {
        return 0;
    }

    /**
     * Neither reads nor changes receiptSum; the total comes only from registration().
     */
    @Override
    public int receiptTotal() {
        return 0;
    }

    public int receiptTax() {
        return 0;
    }

    /**
     * Adds quantity * price to the total, then zeroes both so the next position needs fresh
     * values. If either was not set since the last registration it is 0 and the call adds nothing;
     * for example, price 50 with no quantity set adds 0.
     */
    @Override
    public int registration() {
        receiptSum += quantity * price;
        quantity = 0;
        price = 0;
        return 0;
    }

    /**
     * Payment is not checked against receiptSum; it always returns 0.
     */
    public int payment() {
        return 0;
    }

    @Override
    public int report() {
        return 0;
    }

    @Override
    public int printText() {
        return 0;
    }

    public int printCliche() {
        return 0;
    }

    public int beginNonfiscalDocument() {
        return 0;
    }

    public int endNonfiscalDocument() {
        return 0;
    }

    public int printBarcode() {
        return 0;
    }

    public int printPicture() {
        return 0;
    }

    public int printPictureByNumber() {
        return 0;
    }

    public int uploadPictureFromFile() {
        return 0;
    }

    public int clearPictures() {
        return 0;
    }

    public int writeDeviceSettingRaw() {
        return 0;
    }

    public int readDeviceSettingRaw() {
        return 0;
    }

    public int commitSettings() {
        return 0;
    }

    public int initSettings() {
        return 0;
    }

    public int resetSettings() {
        return 0;
    }

    @Override
    public int writeDateTime() {
        return 0;
    }

    public int writeLicense() {
        return 0;
    }

    public int fnOperation() {
        return 0;
    }

    @Override
    public int fnQueryData() {
        return 0;
    }

    public int fnWriteAttributes() {
        return 0;
    }

    public int externalDevicePowerOn() {
        return 0;
    }

    public int externalDevicePowerOff() {
        return 0;
    }

    public int externalDeviceWriteData() {
        return 0;
    }

    public int externalDeviceReadData() {
        return 0;
    }

    /**
     * Operator login always succeeds and stores nothing.
     */
    @Override
    public int operatorLogin() {
        return 0;
    }

    public int processJson() {
        return 0;
    }

    public int readDeviceSetting() {
        return 0;
    }

    public int writeDeviceSetting() {
        return 0;
    }

    public int beginReadRecords() {
        return 0;
    }

    public int readNextRecord() {
        return 0;
    }

    public int endReadRecords() {
        return 0;
    }

    public int userMemoryOperation() {
        return 0;
    }

    @Override
    public int continuePrint() {
        return 0;
    }

    public int initMgm() {
        return 0;
    }

    /**
     * Logs only the call name; the parameters set before it are not combined into anything.
     */
    @Override
    public int utilFormTlv() {
        log.info("utilFormTlv");
        return 0;
    }

    public int utilFormNomenclature() {
        return 0;
    }

    public int utilMapping() {
        return 0;
    }

    public int readModelFlags() {
        return 0;
    }

    public int lineFeed() {
        return 0;
    }

    public int flashFirmware() {
        return 0;
    }

    public int softLockInit() {
        return 0;
    }

    public int softLockQuerySessionCode() {
        return 0;
    }

    public int softLockValidate() {
        return 0;
    }

    public int utilCalcTax() {
        return 0;
    }

    public int downloadPicture() {
        return 0;
    }

    public int bluetoothRemovePairedDevices() {
        return 0;
    }

    public int utilTagInfo() {
        return 0;
    }

    public int utilContainerVersions() {
        return 0;
    }

    public int activateLicenses() {
        return 0;
    }

    public int removeLicenses() {
        return 0;
    }

    public int enterKeys() {
        return 0;
    }

    public int validateKeys() {
        return 0;
    }

    public int enterSerialNumber() {
        return 0;
    }

    public int getSerialNumberRequest() {
        return 0;
    }

    public int uploadPixelBuffer() {
        return 0;
    }

    public int downloadPixelBuffer() {
        return 0;
    }

    public int printPixelBuffer() {
        return 0;
    }

    public int utilConvertTagValue() {
        return 0;
    }

    public int parseMarkingCode() {
        return 0;
    }

    public int callScript() {
        return 0;
    }

    public int setHeaderLines() {
        return 0;
    }

    public int setFooterLines() {
        return 0;
    }

    public int uploadPictureCliche() {
        return 0;
    }

    public int uploadPictureMemory() {
        return 0;
    }

    public int uploadPixelBufferCliche() {
        return 0;
    }

    public int uploadPixelBufferMemory() {
        return 0;
    }

    public int execDriverScript() {
        return 0;
    }

    public int uploadDriverScript() {
        return 0;
    }

    public int execDriverScriptById() {
        return 0;
    }

    public int writeUniversalCountersSettings() {
        return 0;
    }

    public int readUniversalCountersSettings() {
        return 0;
    }

    public int queryUniversalCountersState() {
        return 0;
    }

    public int resetUniversalCounters() {
        return 0;
    }

    public int cacheUniversalCounters() {
        return 0;
    }

    public int readUniversalCounterSum() {
        return 0;
    }

    public int readUniversalCounterQuantity() {
        return 0;
    }

    public int clearUniversalCountersCache() {
        return 0;
    }

    public int disableOfdChannel() {
        return 0;
    }

    public int enableOfdChannel() {
        return 0;
    }

    public int validateJson() {
        return 0;
    }

    public int reflectionCall() {
        return 0;
    }

    public int getRemoteServerInfo() {
        return 0;
    }

    /**
     * All marking-code validation calls return 0 and leave no result state behind. Any status a
     * caller then reads comes from the fixed getParamBool and getParamInt answers.
     */
    @Override
    public int beginMarkingCodeValidation() {
        return 0;
    }

    @Override
    public int cancelMarkingCodeValidation() {
        return 0;
    }

    @Override
    public int getMarkingCodeValidationStatus() {
        return 0;
    }

    @Override
    public int acceptMarkingCode() {
        return 0;
    }

    @Override
    public int declineMarkingCode() {
        return 0;
    }

    @Override
    public int updateFnmKeys() {
        return 0;
    }

    @Override
    public int writeSalesNotice() {
        return 0;
    }

    public int checkMarkingCodeValidationsReady() {
        return 0;
    }

    /**
     * Has nothing to clear, because no validation result is ever stored.
     */
    @Override
    public int clearMarkingCodeValidationResult() {
        return 0;
    }

    public int pingMarkingServer() {
        return 0;
    }

    public int getMarkingServerStatus() {
        return 0;
    }

    public int isDriverLocked() {
        return 0;
    }

    public int getLastDocumentJournal() {
        return 0;
    }

    public int findDocumentInJournal() {
        return 0;
    }

    public int formPirsRequest() {
        return 0;
    }

    public int pirsData() {
        return 0;
    }

    /**
     * Like the other device commands, it does nothing and returns 0.
     */
    public int runFnCommand() {
        return 0;
    }
}
