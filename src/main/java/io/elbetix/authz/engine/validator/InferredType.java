/*
 * Models the types the validator assigns to expressions as a closed set of records, each printing
 * itself in a short form such as Set<Long> or {a: Long, b?: String}. fromSchemaType bridges from
 * declared schema types: it maps each schema case to its counterpart and recurses into set
 * elements and record attributes. Because the interface is sealed, a switch over these records can
 * be exhaustive without a default.
 */
package io.elbetix.authz.engine.validator;

import io.elbetix.authz.engine.schema.SchemaType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The type the policy validator infers for an expression. */
public sealed interface InferredType {

    /** Unknown type: accepted by every check. */
    record AnyType() implements InferredType {
        @Override
        public String toString() { return "Any"; }
    }

    record BoolType() implements InferredType {
        @Override
        public String toString() { return "Bool"; }
    }

    record LongType() implements InferredType {
        @Override
        public String toString() { return "Long"; }
    }

    record StringType() implements InferredType {
        @Override
        public String toString() { return "String"; }
    }

    /**
     * Holds only a type name, so two entity types are equal exactly when their names are.
     */
    record EntityType(String name) implements InferredType {
        @Override
        public String toString() { return "Entity<" + name + ">"; }
    }

    record SetType(InferredType elementType) implements InferredType {
        @Override
        public String toString() { return "Set<" + elementType + ">"; }
    }

    /** A record; fields named in {@code optionalAttrs} may be absent. */
    record RecordType(Map<String, InferredType> attributes, Set<String> optionalAttrs) implements InferredType {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            attributes.forEach((name, type) -> {
                // A length above 1 means an attribute already follows the opening brace, so the
                // comma goes before every attribute except the first, and an empty record prints
                // as {}.
                if (sb.length() > 1) sb.append(", ");
                // Optional names print with ?:, so a required n of Long and an optional s of
                // String print as {n: Long, s?: String}.
                sb.append(name).append(optionalAttrs.contains(name) ? "?: " : ": ").append(type);
            });
            return sb.append("}").toString();
        }
    }

    record ExtensionType(String name) implements InferredType {
        @Override
        public String toString() { return name; }
    }

    /** The inferred type of a value declared with the given schema type. */
    static InferredType fromSchemaType(SchemaType type) {
        // The switch has no default, so it compiles only while it covers every SchemaType case,
        // and a new case must be mapped here.
        return switch (type) {
            case SchemaType.StringType s -> new StringType();
            case SchemaType.LongType l -> new LongType();
            case SchemaType.BoolType b -> new BoolType();
            case SchemaType.EntityRefType ref -> new EntityType(ref.entityTypeName());
            case SchemaType.SetType set -> new SetType(fromSchemaType(set.elementType()));
            case SchemaType.ExtensionType ext -> new ExtensionType(ext.name());
            case SchemaType.RecordType rec -> {
                // The linked collections keep attributes in the order rec.attributes() visits
                // them, which is the order toString prints.
                Map<String, InferredType> attributes = new LinkedHashMap<>();
                Set<String> optional = new LinkedHashSet<>();
                rec.attributes().forEach((name, attr) -> {
                    attributes.put(name, fromSchemaType(attr.type()));
                    // An attribute that is not required is still stored in attributes and is also
                    // named in optional.
                    if (!attr.required()) optional.add(name);
                });
                yield new RecordType(attributes, optional);
            }
        };
    }
}
