/*
 * Wraps a non-null policy name; toString returns the raw name, which appears in error messages.
 */
package io.elbetix.authz.engine.ast;

import java.util.Objects;

public record PolicyId(String value) {
    public PolicyId {
        Objects.requireNonNull(value, "PolicyId value must not be null");
    }

    @Override
    public String toString() {
        return value;
    }
}
