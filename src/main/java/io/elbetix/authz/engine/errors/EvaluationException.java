/*
 * Defines the unchecked exception for runtime evaluation failures, pairing a message with an
 * ErrorKind tag. The two constructors without a kind delegate to those with one, passing UNKNOWN.
 * Static factories build the message text and pick the matching kind, so a caller can throw a
 * tagged error with one call.
 */
package io.elbetix.authz.engine.errors;

import java.util.Collection;

/**
 * Thrown when evaluation encounters a runtime error (type mismatch, integer overflow,
 * missing entity/attribute, unlinked slot).
 *
 * <p>Each exception carries an {@link ErrorKind} discriminator that callers can
 * use to distinguish specific failure modes without string matching.
 */
public class EvaluationException extends RuntimeException {

    /**
     * Final and assigned only in the two kind-taking constructors, which every other constructor
     * reaches through this(...).
     */
    private final ErrorKind kind;

    public EvaluationException(String message) {
        // Defaults to UNKNOWN so an untagged error still reports a kind.
        this(ErrorKind.UNKNOWN, message);
    }

    public EvaluationException(String message, Throwable cause) {
        this(ErrorKind.UNKNOWN, message, cause);
    }

    public EvaluationException(ErrorKind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public EvaluationException(ErrorKind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    /** The discriminator kind of this error. */
    public ErrorKind kind() {
        return kind;
    }

    // ---- Convenience factories ----

    public static EvaluationException entityDoesNotExist(Object uid) {
        // The uid is joined to the text with string concatenation, so any object is accepted and a
        // null prints as "null".
        return new EvaluationException(ErrorKind.MISSING_ENTITY, "entity does not exist: " + uid);
    }

    public static EvaluationException attrDoesNotExist(Object entity, String attr) {
        return new EvaluationException(ErrorKind.MISSING_ATTRIBUTE, "attribute `" + attr + "` does not exist on " + entity);
    }

    public static EvaluationException attrDoesNotExist(Object entity, String attr, Collection<String> availableAttrs) {
        // The list is appended in iteration order; for example, attr "age" with available ["name",
        // "role"] ends in " (available attributes: name, role)", and an empty collection gives "
        // (no attributes)". A null collection throws NullPointerException at isEmpty.
        String available = availableAttrs.isEmpty()
            ? " (no attributes)"
            : " (available attributes: " + String.join(", ", availableAttrs) + ")";
        return new EvaluationException(ErrorKind.MISSING_ATTRIBUTE, "attribute `" + attr + "` does not exist on " + entity + available);
    }

    public static EvaluationException recordAttrDoesNotExist(String attr) {
        return new EvaluationException(ErrorKind.RECORD_ATTR_DOES_NOT_EXIST, "record does not have attribute `" + attr + "`");
    }

    public static EvaluationException recordAttrDoesNotExist(String attr, Collection<String> availableAttrs) {
        // Same layout as the entity variant, but it says "fields" for record keys and falls back
        // to " (no fields)".
        String available = availableAttrs.isEmpty()
            ? " (no fields)"
            : " (available fields: " + String.join(", ", availableAttrs) + ")";
        return new EvaluationException(ErrorKind.RECORD_ATTR_DOES_NOT_EXIST,
            "record does not have attribute `" + attr + "`" + available);
    }

    public static EvaluationException integerOverflow() {
        return new EvaluationException(ErrorKind.INTEGER_OVERFLOW, "integer overflow");
    }

    public static EvaluationException typeError(String expected, String actual) {
        return new EvaluationException(ErrorKind.TYPE_MISMATCH, "type error: expected " + expected + ", got " + actual);
    }

    public static EvaluationException unlinkedSlot(String slotId) {
        return new EvaluationException(ErrorKind.UNLINKED_SLOT, "unlinked slot: " + slotId);
    }

    public static EvaluationException extensionError(String message) {
        return new EvaluationException(ErrorKind.EXTENSION_ERROR, "extension error: " + message);
    }

    public static EvaluationException extensionLookupError(String functionName) {
        return new EvaluationException(ErrorKind.EXTENSION_LOOKUP_ERROR, "extension function not found: " + functionName);
    }

    public static EvaluationException wrongNumArguments(String functionName, int expected, int actual) {
        // For example, ("f", 2, 3) yields "wrong number of arguments for f: expected 2, got 3".
        return new EvaluationException(
            ErrorKind.WRONG_NUM_ARGUMENTS,
            "wrong number of arguments for " + functionName + ": expected " + expected + ", got " + actual
        );
    }
}
