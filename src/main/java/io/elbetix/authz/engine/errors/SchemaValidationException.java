/*
 * Carries every schema error found for a request, both joined into the message with semicolons and
 * kept as a list.
 */
package io.elbetix.authz.engine.errors;

import java.util.List;

/** Thrown when a request does not conform to the schema it is checked against. */
public class SchemaValidationException extends RuntimeException {

    private final List<String> errors;

    public SchemaValidationException(List<String> errors) {
        super("request does not conform to the schema: " + String.join("; ", errors));
        // List.copyOf gives an unmodifiable list that later changes to the caller's list do not
        // reach.
        this.errors = List.copyOf(errors);
    }

    public List<String> errors() {
        return errors;
    }
}
