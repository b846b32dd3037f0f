/*
 * Stand-in for the driver class of the ATOL fptr10 library, which no package registry serves. It is
 * a register that is not connected: every command fails with the driver's "no connection" error
 * code, so the application reports FRPT_OPEN_FAILED and backs off, and every parameter reads as
 * empty.
 */
package ru.atol.drivers10.fptr;

import java.util.Date;

public class Fptr implements IFptr {

    /** The driver's error code for a register that does not answer. */
    public static final int LIBFPTR_ERROR_NO_CONNECTION = 2;

    private static final int FAILED = -1;

    private int errorCode = 0;

    private int fail() {
        errorCode = LIBFPTR_ERROR_NO_CONNECTION;
        return FAILED;
    }

    @Override
    public boolean isOpened() {
        return false;
    }

    @Override
    public int errorCode() {
        return errorCode;
    }

    @Override
    public String errorDescription() {
        return errorCode == 0 ? "Ошибок нет" : "Нет связи";
    }

    /**
     * Values are dropped here, whereas the real driver stores each parameter for the command that
     * follows.
     */
    @Override
    public void setParam(int paramId, boolean value) {
    }

    @Override
    public void setParam(int paramId, int value) {
    }

    @Override
    public void setParam(int paramId, long value) {
    }

    @Override
    public void setParam(int paramId, double value) {
    }

    @Override
    public void setParam(int paramId, String value) {
    }

    @Override
    public void setParam(int paramId, Date value) {
    }

    @Override
    public void setParam(int paramId, byte[] value) {
    }

    /**
     * Always false here, while the real driver returns what the last command produced.
     */
    @Override
    public boolean getParamBool(int paramId) {
        return false;
    }

    @Override
    public long getParamInt(int paramId) {
        return 0;
    }

    @Override
    public double getParamDouble(int paramId) {
        return 0;
    }

    @Override
    public String getParamString(int paramId) {
        return "";
    }

    @Override
    public Date getParamDateTime(int paramId) {
        return null;
    }

    @Override
    public byte[] getParamByteArray(int paramId) {
        return new byte[0];
    }

    @Override
    public int applySingleSettings() {
        return fail();
    }

    @Override
    public int open() {
        return fail();
    }

    @Override
    public int close() {
        return 0;
    }

    @Override
    public int openShift() {
        return fail();
    }

    @Override
    public int queryData() {
        return fail();
    }

    @Override
    public int openReceipt() {
        return fail();
    }

    @Override
    public int cancelReceipt() {
        return fail();
    }

    @Override
    public int closeReceipt() {
        return fail();
    }

    @Override
    public int checkDocumentClosed() {
        return fail();
    }

    @Override
    public int receiptTotal() {
        return fail();
    }

    @Override
    public int registration() {
        return fail();
    }

    @Override
    public int report() {
        return fail();
    }

    @Override
    public int printText() {
        return fail();
    }

    @Override
    public int writeDateTime() {
        return fail();
    }

    @Override
    public int fnQueryData() {
        return fail();
    }

    @Override
    public int operatorLogin() {
        return fail();
    }

    @Override
    public int continuePrint() {
        return fail();
    }

    @Override
    public int utilFormTlv() {
        return fail();
    }

    @Override
    public int beginMarkingCodeValidation() {
        return fail();
    }

    @Override
    public int cancelMarkingCodeValidation() {
        return fail();
    }

    @Override
    public int getMarkingCodeValidationStatus() {
        return fail();
    }

    @Override
    public int acceptMarkingCode() {
        return fail();
    }

    @Override
    public int declineMarkingCode() {
        return fail();
    }

    @Override
    public int updateFnmKeys() {
        return fail();
    }

    @Override
    public int writeSalesNotice() {
        return fail();
    }

    @Override
    public int clearMarkingCodeValidationResult() {
        return fail();
    }
}
