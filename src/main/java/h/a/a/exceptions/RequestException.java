package h.a.a.exceptions;

/**
 * Checked, so callers must catch or declare it; it holds a message only.
 */
public class RequestException extends Exception {
  /**
   * Initialises a new instance of RequestException.
   */
  public RequestException(String message) {
    super(message);
  }
}
