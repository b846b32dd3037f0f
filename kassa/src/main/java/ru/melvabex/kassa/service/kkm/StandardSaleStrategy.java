package ru.melvabex.kassa.service.kkm;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.exception.KkmStatusException;

/**
 * Стратегия продажи один к одному (без редуцирования цен)
 */
@Component
@RequiredArgsConstructor
public class StandardSaleStrategy implements ReceiptProcessingStrategy {

    private final TransactionSale transactionSale;
    private final ReceiptSaleGuard saleGuard;

    @Override
    public void process(List<Receipt> receipts) throws KkmStatusException {

        // открываем смену, если она закрыта
        if (!receipts.isEmpty())
            transactionSale.openShiftIfClosed();

        // устанавливаем редуцированную сумму, равную сумме количество × цена по позициям
        for (Receipt receipt: receipts) {
            // The copy is sold, so the reduced sum set here does not change the caller's receipt.
            Receipt copied = receipt.copy();
            // Reduced sum is recomputed as quantity × price, ignoring any reduced sum set earlier,
            // such as by zeroSumForIgnorablePositions.
            copied.setReducedSum(receipt.getPositions().stream()
                    .mapToDouble(p->p.getQuantity() * p.getPrice())
                    .sum());
            saleGuard.sale(copied);
        }
    }
}
