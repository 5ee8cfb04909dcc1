package h.a.a.exceptions;

/** Thrown when an object or string cannot be parsed. */
public class ParseException extends Exception {

  /**
   * This is not java.text.ParseException, so imports must name this package.
   */
  public ParseException(String message) {
    super(message);
  }
}
