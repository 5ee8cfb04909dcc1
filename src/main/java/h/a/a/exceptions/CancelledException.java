package h.a.a.exceptions;

/** Thrown if a cancellation was dispatched. */
public class CancelledException extends Exception {
}
