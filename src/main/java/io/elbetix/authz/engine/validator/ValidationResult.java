/*
 * Holds a read-only snapshot of the diagnostics from one validation run, and derives the error and
 * warning views by filtering on each diagnostic's own flags.
 */
package io.elbetix.authz.engine.validator;

import io.elbetix.authz.engine.schema.ValidationDiagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of policy validation.
 */
public final class ValidationResult {

    private final List<ValidationDiagnostic> diagnostics;

    public ValidationResult(List<ValidationDiagnostic> diagnostics) {
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // show up in this result.
        this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
    }

    public List<ValidationDiagnostic> diagnostics() { return diagnostics; }

    public List<ValidationDiagnostic> errors() {
        return diagnostics.stream().filter(ValidationDiagnostic::isError).toList();
    }

    public List<ValidationDiagnostic> warnings() {
        return diagnostics.stream().filter(ValidationDiagnostic::isWarning).toList();
    }

    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(ValidationDiagnostic::isError);
    }

    /**
     * A result with only warnings, or with no diagnostics at all, counts as valid.
     */
    public boolean isValid() { return !hasErrors(); }
}
