package io.elbetix.authz.engine.validator;

import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.schema.ActionSchema;
import io.elbetix.authz.engine.schema.AuthzSchema;
import io.elbetix.authz.engine.schema.EntityTypeSchema;
import io.elbetix.authz.engine.schema.SchemaType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Type environment for policy validation.
 *
 * Contains the schema, the concrete scope types (principal, action, resource),
 * and the context type for the action being validated.
 */
public final class TypeEnvironment {

    /**
     * All four scope and context types, and the guards, are fixed at construction and never
     * change afterwards.
     */
    private final AuthzSchema schema;
    private final InferredType principalType;
    private final InferredType actionType;
    private final InferredType resourceType;
    private final InferredType contextType;
    /** Attribute reads that a {@code has} test in force proves present. */
    private final Set<Expr.GetAttr> guarded;

    /**
     * Creates a type environment for the given schema and action.
     * Uses the action's declared types; unless exactly one type is declared, it's treated as unknown.
     */
    public TypeEnvironment(AuthzSchema schema, ActionSchema action) {
        // The action's own applies-to sets decide the principal and resource types.
        this(schema, action, action.appliesTo_principalTypes(), action.appliesTo_resourceTypes());
    }

    /**
     * Creates a type environment with the given principal/resource type sets.
     * A set with exactly one type yields that entity type; otherwise the type is unknown.
     */
    public TypeEnvironment(AuthzSchema schema, ActionSchema action,
                           Set<String> effectivePrincipalTypes, Set<String> effectiveResourceTypes) {
        this.schema = schema;

        // Principal type from effective types
        if (effectivePrincipalTypes.size() == 1) {
            // Only a set of exactly one type gives a concrete entity type; an empty set or one
            // like {"User", "Group"} gives AnyType.
            String pType = effectivePrincipalTypes.iterator().next();
            this.principalType = new InferredType.EntityType(pType);
        } else {
            this.principalType = new InferredType.AnyType();
        }

        // Action type
        this.actionType = new InferredType.AnyType();

        // Resource type from effective types
        if (effectiveResourceTypes.size() == 1) {
            // Same rule as for the principal: exactly one resource type, otherwise AnyType.
            String rType = effectiveResourceTypes.iterator().next();
            this.resourceType = new InferredType.EntityType(rType);
        } else {
            this.resourceType = new InferredType.AnyType();
        }

        // Context type from action
        if (action.contextType() != null) {
            // Without a declared context type, the context is an empty record, so any context
            // attribute access has nothing to resolve to.
            this.contextType = InferredType.fromSchemaType(action.contextType());
        } else {
            // Default: empty record (no context attributes)
            this.contextType = new InferredType.RecordType(Map.of(), Set.of());
        }
        this.guarded = Set.of();
    }

    private TypeEnvironment(TypeEnvironment base, Set<Expr.GetAttr> guarded) {
        this.schema = base.schema;
        this.principalType = base.principalType;
        this.actionType = base.actionType;
        this.resourceType = base.resourceType;
        this.contextType = base.contextType;
        this.guarded = guarded;
    }

    /**
     * This environment where {@code test} holds: each {@code e has a} that it requires, alone or
     * through {@code &&}, makes {@code e.a} guarded.
     */
    TypeEnvironment guardedBy(Expr test) {
        Set<Expr.GetAttr> more = new HashSet<>(guarded);
        collectGuards(test, more);
        return new TypeEnvironment(this, more);
    }

    private static void collectGuards(Expr test, Set<Expr.GetAttr> into) {
        if (test instanceof Expr.HasAttr has) {
            into.add(new Expr.GetAttr(has.expr(), has.attr()));
        } else if (test instanceof Expr.And and) {
            collectGuards(and.left(), into);
            collectGuards(and.right(), into);
        }
    }

    /** Whether a {@code has} test in force guards this attribute read. */
    boolean isGuarded(Expr.GetAttr read) { return guarded.contains(read); }

    public AuthzSchema schema() { return schema; }
    public InferredType principalType() { return principalType; }
    public InferredType actionType() { return actionType; }
    public InferredType resourceType() { return resourceType; }
    public InferredType contextType() { return contextType; }

    /**
     * Resolves the attribute types for an entity type by name.
     * Returns a map of attribute name → InferredType.
     */
    public Map<String, InferredType> entityAttributes(String entityTypeName) {
        // An unknown entity type name yields an empty map instead of an error.
        EntityTypeSchema ets = schema.getEntityType(entityTypeName);
        if (ets == null) return Map.of();
        // Insertion order follows the schema's attribute map iteration order.
        Map<String, InferredType> result = new LinkedHashMap<>();
        for (Map.Entry<String, SchemaType.AttributeSchema> entry : ets.attributes().entrySet()) {
            result.put(entry.getKey(), InferredType.fromSchemaType(entry.getValue().type()));
        }
        return result;
    }
}
