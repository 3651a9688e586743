package io.elbetix.authz.engine.errors;

/**
 * Discriminator for evaluation error variants.
 *
 * <p>Lets callers distinguish specific failure modes (overflow, type mismatch,
 * missing attr, etc.) without string matching.
 */
public enum ErrorKind {
    /** The expression type invariant was violated: expected one type, got another. */
    TYPE_MISMATCH,

    /** Integer arithmetic overflow. */
    INTEGER_OVERFLOW,

    /** An entity attribute was accessed but does not exist. */
    MISSING_ATTRIBUTE,

    /** A referenced entity UID is not present in the entity store. */
    MISSING_ENTITY,

    /** {@code .x} field access on a record where the field does not exist. */
    RECORD_ATTR_DOES_NOT_EXIST,

    /** An expression slot was not linked to a value before evaluation. */
    UNLINKED_SLOT,

    /** An extension function returned an error. */
    EXTENSION_ERROR,

    /** An extension function was not found or not registered. */
    EXTENSION_LOOKUP_ERROR,

    /** A function was called with the wrong number of arguments. */
    WRONG_NUM_ARGUMENTS,

    /** Evaluation returned a non-value. */
    NON_VALUE,

    /** Division by zero. */
    DIVIDE_BY_ZERO,

    /** Data does not conform to the schema. */
    SCHEMA_VALIDATION,

    /** An error that does not match any known kind. */
    UNKNOWN,
}
