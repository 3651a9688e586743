package io.elbetix.authz.engine.entity;

/**
 * An entity type name.
 *
 * <p>The name may contain namespace components separated by {@code ::}.
 */
public record EntityType(String name) implements Comparable<EntityType> {

    /** The namespace separator. */
    public static final String NAMESPACE_SEPARATOR = "::";

    /** The special Action entity type. */
    public static final String ACTION = "Action";

    /**
     * Creates an EntityType from a string representation.
     *
     * @param name the entity type name (e.g., {@code "User"}, {@code "Namespace::Role"})
     * @throws IllegalArgumentException if the name is null or empty
     */
    public EntityType {
        // Only null and empty are rejected; the name is not split on the namespace separator or
        // checked further.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("EntityType name must not be empty");
        }
    }

    @Override
    public int compareTo(EntityType other) {
        // Plain string order, so namespaced names sort by their full text.
        return this.name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
