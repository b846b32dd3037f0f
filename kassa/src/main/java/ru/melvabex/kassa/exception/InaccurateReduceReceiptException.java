/*
 * Checked exception, so callers must catch or declare it. Its constructors accept a message, a
 * message with a cause, or nothing.
 */
package ru.melvabex.kassa.exception;

public class InaccurateReduceReceiptException extends Exception {
    public InaccurateReduceReceiptException(String message) {
        super(message);
    }

    public InaccurateReduceReceiptException(String message, Throwable cause) {
        super(message, cause);
    }

    public InaccurateReduceReceiptException() {
    }
}
