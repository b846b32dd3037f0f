/*
 * Decides whether a receipt goes to the register at once instead of being spread over time. It
 * returns true as soon as any one of five conditions holds: price reduction is off, emergency sale
 * is on, the receipt id was marked for immediate sale, a non-default phone or email is given, or a
 * comment is present.
 */
package ru.melvabex.kassa.service.kkm;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.melvabex.kassa.dto.Receipt;

@RequiredArgsConstructor
@Service
public class ImmediateSaleCondition {
    private final ApplicationState applicationState;
    private final SaleOptionsService saleOptionsService;
    @Value("${app.receipt.defaultEmail}")
    private final String defaultReceiptEmail;

    /**
     * Да - отправляем чек в кассу сразу
     * Нет - размазываем по времени
     */
    public boolean isImmediateReceipt(Receipt receipt) {
        boolean reducingPriceDisabled = !saleOptionsService.reducingPriceEnabled();

        String phoneOrEmail = receipt.getPhoneOrEmail();
        // An empty string or the configured default address counts as no contact; for example, a
        // receipt carrying exactly the default email gives false here.
        boolean phoneOrEmailNotDefault = Objects.nonNull(phoneOrEmail)
                && !phoneOrEmail.isEmpty()
                && !phoneOrEmail.equals(defaultReceiptEmail);

        boolean commentExists = Objects.nonNull(receipt.getComment())
                && !receipt.getComment().isEmpty();

        boolean isImmediateSale = applicationState.isImmediateSaleId(receipt.getId());
        boolean isEmergencySale = applicationState.isEmergencySale();

        // Every operand is evaluated above before this line, so both services are always queried
        // whatever the result.
        return reducingPriceDisabled
                || isEmergencySale
                || isImmediateSale
                || phoneOrEmailNotDefault
                || commentExists;
    }
}
