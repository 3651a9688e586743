/*
 * Pairs an entity type with an id, orders UIDs by type and then by id, and converts between the
 * record and its quoted text form with the quote and backslash escaping reversed by parse.
 */
package io.elbetix.authz.engine.entity;

import io.elbetix.authz.engine.text.AuthzStrings;

/**
 * A unique entity identifier: an entity type and an id within it, written {@code Type::"id"}.
 */
public record EntityUID(EntityType type, Eid id) implements Comparable<EntityUID> {

    public EntityUID(String type, String id) {
        this(new EntityType(type), new Eid(id));
    }

    /**
     * Parses the {@code Type::"id"} or {@code Ns::Type::"id"} form written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the text is not in that form
     */
    public static EntityUID parse(String text) {
        // For User::"alice" the separator is at 4, the type is User and the id is the text between
        // index 7 and the final quote. The first ::" is used, so a namespaced type such as
        // Ns::Type, whose inner :: has no quote after it, stays whole.
        int sep = text.indexOf("::\"");
        // The sep + 4 bound requires a closing quote after the opening one, so a bare User::" is
        // rejected.
        if (sep <= 0 || text.length() < sep + 4 || !text.endsWith("\"")) {
            throw new IllegalArgumentException("not an entity UID: " + text);
        }
        return new EntityUID(text.substring(0, sep), AuthzStrings.unescape(text.substring(sep + 3, text.length() - 1)));
    }

    @Override
    public int compareTo(EntityUID other) {
        int byType = type.compareTo(other.type);
        return byType != 0 ? byType : id.compareTo(other.id);
    }

    @Override
    public String toString() {
        // Backslashes are doubled before quotes are escaped, so the backslashes that escape quotes
        // are not doubled again.
        return type.name() + "::\"" + id.value().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
