package h.a.a.exceptions;

/** Thrown when a client timeout occurs. */
public class TimeoutException extends Exception {
}
