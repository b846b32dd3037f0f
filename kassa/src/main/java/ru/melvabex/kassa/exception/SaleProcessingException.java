/*
 * Unchecked exception built from a message and an underlying cause.
 */
package ru.melvabex.kassa.exception;

public class SaleProcessingException extends RuntimeException {
    public SaleProcessingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
