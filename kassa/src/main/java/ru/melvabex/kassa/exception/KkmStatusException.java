/*
 * Checked exception carrying a KkmErrorStatus and a numeric driver code, with a message that
 * starts with the status's own message.
 */
package ru.melvabex.kassa.exception;

import lombok.Getter;

@Getter
public class KkmStatusException extends Exception {

  private final KkmErrorStatus errorStatus;
  private final long driverCode;

  public KkmStatusException(KkmErrorStatus errorStatus) {
    // Passes driver code 0 and a null description, so the message is only the status message.
    this(errorStatus, 0, null);
  }

  /**
   * Driver details are appended only when driverDesc is non-null: for example, code 5 with "busy"
   * adds " [5: busy]". Otherwise the code is stored but not shown.
   */
  public KkmStatusException(KkmErrorStatus errorStatus, long driverCode, String driverDesc) {
    super(errorStatus.getMessage() +
        (driverDesc != null ? " [" + driverCode + ": " + driverDesc + "]" : ""));

    this.errorStatus = errorStatus;
    this.driverCode = driverCode;
  }
}
