/*
 * Implements the register contract without touching any device. A sale prints a receipt summary to
 * standard output and returns an empty FiscalReceiptInfo, the report methods clear the matching
 * request flag in ApplicationState, shift opening does nothing, and no error is reported.
 */
package ru.melvabex.kassa.service.kkm;

import lombok.RequiredArgsConstructor;

import ru.melvabex.kassa.dto.FiscalReceiptInfo;
import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.ShiftState;
import ru.melvabex.kassa.dto.ZReportInfo;
import ru.melvabex.kassa.exception.KkmStatusException;

@RequiredArgsConstructor
public class OperationKkmForTesting implements OperationKkm {
    private final ApplicationState applicationState;

    @Override
    public KkmStatusException getLastError() {
        return null;
    }

    @Override
    public FiscalReceiptInfo sale(Receipt receipt) {
        // The %d and %f conversions need integral ids and counts and floating-point sums, or
        // printf throws IllegalFormatConversionException.
        System.out.printf("employ = %s; receiptId = %d; originalSum = %f; sum = %f; cntPos = %d %n",
                receipt.getEmployName(),
                receipt.getId(),
                receipt.getOriginalSum(),
                receipt.getReducedSum(),
                receipt.getPositions().size());

        return FiscalReceiptInfo.builder().build();
    }

    @Override
    public ZReportInfo closeShift() {
        // Clearing the flag marks the requested Z report as done, so zReport() returns false
        // afterwards.
        applicationState.setZReport(false);
        return ZReportInfo.builder().build();
    }

    @Override
    public void printXReport() {
        applicationState.setXReport(false);
    }

    @Override
    public void openShiftIfClosed() {

    }

    @Override
    public void openShiftForSale(Receipt receipt) {

    }

    @Override
    public ShiftState getLastShiftState() {
        // Always OPENED, independent of the shift state held in ApplicationState.
        return ShiftState.OPENED;
    }
}
