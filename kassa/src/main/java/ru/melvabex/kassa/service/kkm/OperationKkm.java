/*
 * Defines the operations the service needs from a fiscal register: sale, closing the shift with
 * Z-report data, X report, opening the shift and reading the last error and shift state; register
 * failures surface as KkmStatusException.
 */
package ru.melvabex.kassa.service.kkm;

import ru.melvabex.kassa.dto.FiscalReceiptInfo;
import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.ShiftState;
import ru.melvabex.kassa.dto.ZReportInfo;
import ru.melvabex.kassa.exception.KkmStatusException;

public interface OperationKkm {
    FiscalReceiptInfo sale(Receipt receipt) throws KkmStatusException;
    ZReportInfo closeShift() throws KkmStatusException;
    void printXReport() throws KkmStatusException;
    void openShiftIfClosed() throws KkmStatusException;
    void openShiftForSale(Receipt receipt) throws KkmStatusException;
    KkmStatusException getLastError();
    ShiftState getLastShiftState();
    /**
     * Implementations that do not override this return an empty string.
     */
    default String getSerialNumber() {
        return "";
    }
}
