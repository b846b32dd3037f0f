package ru.melvabex.kassa.service.kkm;

import java.util.List;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.exception.KkmStatusException;

/**
 * A way of selling a batch of pending receipts on the KKT.
 */
public interface ReceiptProcessingStrategy {
    void process(List<Receipt> receipts) throws KkmStatusException;
}
