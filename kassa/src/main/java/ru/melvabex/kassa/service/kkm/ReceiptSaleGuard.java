package ru.melvabex.kassa.service.kkm;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.exception.KkmStatusException;
import ru.melvabex.kassa.exception.SaleProcessingException;

/**
 * Sells one receipt: under today's cashier when it is from a previous day, then it is no longer an
 * immediate sale. A KKT failure passes through; any other names the receipt.
 */
@Component
@RequiredArgsConstructor
public class ReceiptSaleGuard {

    private final TransactionSale transactionSale;
    private final CurrentCashierService currentCashierService;
    private final ApplicationState applicationState;

    public void sale(Receipt receipt) throws KkmStatusException {
        try {
            currentCashierService.replaceCashierIfFromPreviousDay(receipt);
            transactionSale.sale(receipt);
            applicationState.removeImmediateSale(receipt.getId());
        } catch (KkmStatusException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new SaleProcessingException("Sale of receipt %d failed: %s".formatted(receipt.getId(), e.getMessage()), e);
        }
    }
}
