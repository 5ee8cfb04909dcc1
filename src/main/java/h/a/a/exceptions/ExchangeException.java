/*
 * Checked exception that carries only a caller-supplied message.
 */
package h.a.a.exceptions;

public class ExchangeException extends Exception {
  public ExchangeException(String message) {
    super(message);
  }
}
