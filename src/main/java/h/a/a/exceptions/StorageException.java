package h.a.a.exceptions;

/**
 * Exception thrown if an error is encountered when accessing storage.
 */
public class StorageException extends Exception {
  /**
   * Initialises a new instance of StorageException.
   */
  public StorageException(String message) {
    // The message is the only detail kept; no cause is chained.
    super(message);
  }
}
