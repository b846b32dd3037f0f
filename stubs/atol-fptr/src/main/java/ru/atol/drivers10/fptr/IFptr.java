/*
 * Stand-in for the driver interface of the ATOL fptr10 library, which no package registry serves.
 * It declares only the members that the application calls or that its device stand-in FptrTest
 * overrides, with the same signatures.
 */
package ru.atol.drivers10.fptr;

import java.util.Date;

public interface IFptr {

    boolean isOpened();

    int errorCode();

    String errorDescription();

    void setParam(int paramId, boolean value);

    void setParam(int paramId, int value);

    void setParam(int paramId, long value);

    void setParam(int paramId, double value);

    void setParam(int paramId, String value);

    void setParam(int paramId, Date value);

    void setParam(int paramId, byte[] value);

    boolean getParamBool(int paramId);

    long getParamInt(int paramId);

    double getParamDouble(int paramId);

    String getParamString(int paramId);

    Date getParamDateTime(int paramId);

    byte[] getParamByteArray(int paramId);

    int applySingleSettings();

    int open();

    int close();

    int openShift();

    int queryData();

    int openReceipt();

    int cancelReceipt();

    int closeReceipt();

    int checkDocumentClosed();

    int receiptTotal();

    int registration();

    int report();

    int printText();

    int writeDateTime();

    int fnQueryData();

    int operatorLogin();

    int continuePrint();

    int utilFormTlv();

    int beginMarkingCodeValidation();

    int cancelMarkingCodeValidation();

    int getMarkingCodeValidationStatus();

    int acceptMarkingCode();

    int declineMarkingCode();

    int updateFnmKeys();

    int writeSalesNotice();

    int clearMarkingCodeValidationResult();
}
