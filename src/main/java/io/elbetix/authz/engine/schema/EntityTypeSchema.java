package io.elbetix.authz.engine.schema;

import java.util.Map;
import java.util.Set;

/** Schema for an entity type: declared attributes, membership and (optionally) tags. */
public record EntityTypeSchema(
    String name,
    Map<String, SchemaType.AttributeSchema> attributes,
    Set<String> memberOfTypes,
    SchemaType tags,
    Set<String> enumValues
) {
    public EntityTypeSchema {
        // Null attributes and parents become empty, but a null enumValues stays null because it
        // marks a non-enum type; tags may stay null as well. copyOf rejects null elements.
        attributes = attributes != null ? Map.copyOf(attributes) : Map.of();
        memberOfTypes = memberOfTypes != null ? Set.copyOf(memberOfTypes) : Set.of();
        enumValues = enumValues != null ? Set.copyOf(enumValues) : null;
    }

    /** A non-enum entity type. */
    public EntityTypeSchema(String name, Map<String, SchemaType.AttributeSchema> attributes, Set<String> memberOfTypes, SchemaType tags) {
        this(name, attributes, memberOfTypes, tags, null);
    }

    /**
     * An enum entity type declares a fixed set of values; only those values are kept here.
     *
     * @return whether this entity type is an enum.
     */
    public boolean isEnum() {
        return enumValues != null;
    }
}
