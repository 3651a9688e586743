package io.elbetix.authz.engine.schema;

import java.util.Map;

/**
 * Represents a type described in a schema — either a primitive or a complex type.
 */
public sealed interface SchemaType {
    /** String type */
    record StringType() implements SchemaType {}

    /** Long / number type */
    record LongType() implements SchemaType {}

    /** Boolean type */
    record BoolType() implements SchemaType {}

    /** Reference to an entity type */
    record EntityRefType(String entityTypeName) implements SchemaType {}

    /** Set of elements of a given type */
    record SetType(SchemaType elementType) implements SchemaType {}

    /** Record / structural type with named attributes */
    record RecordType(Map<String, AttributeSchema> attributes, boolean openAttributes) implements SchemaType {}

    /** Extension type */
    record ExtensionType(String name) implements SchemaType {}

    /** Attribute schema with optionality */
    record AttributeSchema(SchemaType type, boolean required) {}
}
