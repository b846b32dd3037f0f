/*
 * Unchecked exception that names the missing receipt's id in its message and exposes the id
 * through a getter.
 */
package ru.melvabex.kassa.exception;

import lombok.Getter;

@Getter
public class ReceiptNotFoundException extends RuntimeException {

    private final long receiptID;

    public ReceiptNotFoundException(Long receiptId) {
        super("Receipt not found by ID: " + receiptId);
        this.receiptID = receiptId;
    }
}
