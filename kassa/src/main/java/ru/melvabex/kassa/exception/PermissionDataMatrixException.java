/*
 * Unchecked exception carrying only a message.
 */
package ru.melvabex.kassa.exception;

public class PermissionDataMatrixException extends RuntimeException {
    public PermissionDataMatrixException(String message) {
        super(message);
    }
}
