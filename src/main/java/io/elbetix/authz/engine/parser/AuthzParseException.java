/*
 * Unchecked error raised when a policy fails to parse, keeping its message and, optionally, the
 * underlying cause.
 */
package io.elbetix.authz.engine.parser;

/**
 * Thrown when policy parsing fails.
 */
public class AuthzParseException extends RuntimeException {

    public AuthzParseException(String message) {
        super(message);
    }

    public AuthzParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
