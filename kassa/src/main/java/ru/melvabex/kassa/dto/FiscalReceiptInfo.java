package ru.melvabex.kassa.dto;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * Fiscal data of a registered receipt as read back from the KKT; empty when it could not be read.
 */
@Getter
@Builder
public class FiscalReceiptInfo {
    private String fiscalTerminalNumber;
    private Date fiscalTerminalDatetime;
    private Long fiscalTerminalSessionNumber;
    private String fiscalTerminalDocNumber;
    private String fiscalSign;
    private String fiscalSerial;
    private String fiscalRegNum;
}
