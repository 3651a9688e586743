package io.elbetix.authz.engine.entity;

/**
 * An entity identifier (EId).
 *
 * <p>EIds have no format requirement; they can be any non-null string.
 */
public record Eid(String value) implements Comparable<Eid> {

    /**
     * Rejecting null here lets compareTo and toString use value unchecked; an empty string is
     * still accepted.
     */
    public Eid {
        if (value == null) {
            throw new NullPointerException("Eid value must not be null");
        }
    }

    @Override
    public int compareTo(Eid other) {
        return this.value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
