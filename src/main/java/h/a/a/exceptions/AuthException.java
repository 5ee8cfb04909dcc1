package h.a.a.exceptions;

/** Thrown if authentication to a service fails. */
public class AuthException extends Exception {
}
