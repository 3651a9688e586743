package io.elbetix.authz.engine.schema;

/**
 * A single validation diagnostic entry with a severity level.
 */
public record ValidationDiagnostic(ValidationDiagnostic.Level level, String message) {

    /**
     * The validator only creates ERROR entries. The string-returning methods filter on isError, so
     * WARNING entries would never reach their output.
     */
    public enum Level {
        ERROR,
        WARNING
    }

    /** Create an error diagnostic. */
    public static ValidationDiagnostic error(String message) {
        return new ValidationDiagnostic(Level.ERROR, message);
    }

    /** Create a warning diagnostic. */
    public static ValidationDiagnostic warning(String message) {
        return new ValidationDiagnostic(Level.WARNING, message);
    }

    public boolean isError() {
        return level == Level.ERROR;
    }

    public boolean isWarning() {
        return level == Level.WARNING;
    }
}
