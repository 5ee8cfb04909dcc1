package h.a.a.exceptions;

/** Thrown when an internet advertising service does not return any ads. */
public class NoAdsAvailableException extends Exception {
  /**
   * Initialises a new instance of NoAdsAvailableException.
   */
  public NoAdsAvailableException() {
    // Default message, used when the exchange gives no detail about the empty response.
    super("No ads available for Adspace Exchange");
  }

  /**
   * Initialises a new instance of NoAdsAvailableException with a custom message.
   */
  public NoAdsAvailableException(String message) {
    super(message);
  }
}
