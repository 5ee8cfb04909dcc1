package h.a.a.exceptions;

/** Thrown when a connection error occurs. */
public class ConnectionException extends Exception {
}
