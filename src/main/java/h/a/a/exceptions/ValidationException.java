package h.a.a.exceptions;

/** Thrown for a validation failure. */
public class ValidationException extends Exception {
  /**
   * The only constructor, so every instance carries a failure message.
   */
  public ValidationException(String message) {
    super(message);
  }
}
