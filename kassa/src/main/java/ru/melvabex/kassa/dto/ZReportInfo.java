/*
 * Carries the results of a Z report as nullable fields filled through the builder. A null
 * totalsError is what marks the totals as collected, and sellSumOrZero gives 0.0 in place of a
 * missing sellSum.
 */
package ru.melvabex.kassa.dto;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * Shift totals and document data of a Z report; totalsError tells why the totals are missing.
 */
@Getter
@Builder
public class ZReportInfo {
    private Long shiftNumber;
    private Double sellCount;
    private Double sellSum;
    private boolean sellSumFromPayments;
    private Double cash;
    private Double electronically;
    private Double other;
    private Double returnCount;
    private Double returnSum;
    private Double returnCash;
    private Double returnElectronically;
    private Double returnOther;
    private String totalsError;
    private String kktSerial;
    private String documentNumber;
    private String fiscalSign;
    private Date documentDateTime;
    private String fnSerial;
    private String regNumber;

    public double sellSumOrZero() {
        // Unboxing a null Double would throw NullPointerException, so null is checked first.
        return sellSum == null ? 0.0 : sellSum;
    }

    public boolean totalsCollected() {
        return totalsError == null;
    }
}
