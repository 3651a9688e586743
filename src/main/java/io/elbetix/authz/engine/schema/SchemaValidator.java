package io.elbetix.authz.engine.schema;

import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Validates entities and requests against a schema.
 *
 * <p>Checks performed:</p>
 * <ul>
 *   <li>Required attributes are present</li>
 *   <li>Attribute types match their declarations</li>
 *   <li>No unexpected attributes</li>
 *   <li>Parent types are allowed by {@code memberOfTypes}</li>
 *   <li>Tag types match the schema's tag type declaration</li>
 *   <li>For enum entity types, the entity ID is a declared enum value</li>
 *   <li>Request principal/action/resource types match action declarations</li>
 *   <li>Request context matches the action's context type</li>
 * </ul>
 */
public final class SchemaValidator {

    private final AuthzSchema schema;

    public SchemaValidator(AuthzSchema schema) {
        // This fails fast with a NullPointerException whose message is "schema".
        this.schema = Objects.requireNonNull(schema, "schema");
    }

    /**
     * Validates entities against the schema.
     *
     * @param entities the entities to validate
     * @return an immutable list of human-readable error messages (empty if valid)
     */
    public List<String> validateEntities(Entities entities) {
        // Warnings are dropped here, and Stream.toList returns an unmodifiable list. The
        // diagnostics variant returns its mutable working list instead.
        return validateEntitiesDiagnostics(entities).stream()
                .filter(ValidationDiagnostic::isError)
                .map(ValidationDiagnostic::message)
                .toList();
    }

    /**
     * Validates entities, returning structured diagnostics with severity levels.
     *
     * <p>Entities whose types are undeclared in the schema are skipped (they may come
     * from outside the schema). Enum type validation is enforced.</p>
     *
     * @param entities the entities to validate
     * @return a list of diagnostics (empty if valid)
     */
    public List<ValidationDiagnostic> validateEntitiesDiagnostics(Entities entities) {
        // Diagnostics follow the iteration order of entities.all(), and one entity can contribute
        // several.
        var diagnostics = new ArrayList<ValidationDiagnostic>();

        // Entities whose UIDs collide with a synthesized action entity must match the
        // schema's declaration.
        var declaredActions = EvaluationEntities.byUid(schema.synthesizedActionEntities());

        for (var entity : entities.all()) {
            // Entities sharing a UID with a synthesized action entity are checked only against
            // that declaration. They then skip every type-based check below, even when they match.
            if (declaredActions.containsKey(entity.uid())) {
                if (!EvaluationEntities.matchesDeclaration(entity, entities, declaredActions)) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " does not match its declaration in the schema,"
                                    + " omit it to use the declaration"));
                }
                continue;
            }

            String entityTypeName = entity.uid().type().name();
            EntityTypeSchema typeSchema = schema.getEntityType(entityTypeName);
            // Undeclared types produce no diagnostic, so an entity whose type name is absent from
            // the schema passes validation unchecked.
            if (typeSchema == null) {
                continue; // Type not in schema -- may come from external source
            }

            // Enum entity type validation
            if (typeSchema.isEnum()) {
                // The ID is compared exactly against the declared enum values.
                String entityId = entity.uid().id().value();
                if (!typeSchema.enumValues().contains(entityId)) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " ID '" + entityId
                                    + "' is not a valid enum value for type " + entityTypeName
                                    + ". Allowed values: " + typeSchema.enumValues()));
                }
                // Enum entities must not have attributes, tags or parents
                if (!entity.attrNames().isEmpty()) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " is an enum type and must not have attributes"));
                }
                if (!entity.tags().isEmpty()) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " is an enum type and must not have tags"));
                }
                if (!entity.parents().isEmpty()) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " is an enum type and must not have parent relationships"));
                }
                // The enum checks above run independently, so one entity can collect up to four
                // errors. Attribute, parent and tag checks are skipped for enums.
                continue;
            }

            // Check required attributes are present
            for (var entry : typeSchema.attributes().entrySet()) {
                String attrName = entry.getKey();
                SchemaType.AttributeSchema attrSchema = entry.getValue();
                // A missing required attribute gets only this error. The loop below walks just the
                // attributes the entity does have.
                if (attrSchema.required() && !entity.hasAttr(attrName)) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " is missing required attribute: " + attrName));
                }
            }

            // Check attribute types and no unexpected attributes
            for (String attrName : entity.attrNames()) {
                SchemaType.AttributeSchema attrSchema = typeSchema.attributes().get(attrName);
                if (attrSchema == null) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " has unexpected attribute: " + attrName));
                    continue;
                }
                Value value = entity.get(attrName);
                if (!validateValue(value, attrSchema.type())) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " attribute '" + attrName
                                    + "' has wrong type: expected " + describeType(attrSchema.type())
                                    + ", got " + value.typeName()));
                }
            }

            // Check parent types
            for (EntityUID parent : entity.parents()) {
                String parentTypeName = parent.type().name();
                // An empty memberOfTypes makes every parent an error. This differs from the
                // appliesTo lists in request validation, where empty means unrestricted.
                if (!typeNameMatches(parentTypeName, typeSchema.memberOfTypes())) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Entity " + entity.uid() + " has parent " + parent
                                    + " of type " + parentTypeName
                                    + " which is not in allowed memberOfTypes: " + typeSchema.memberOfTypes()));
                }
            }

            // Validate tags against schema tag type
            SchemaType tagType = typeSchema.tags();
            Map<String, Value> entityTags = entity.tags();
            // A null tag type forbids tags, though an empty tag map still passes. With a tag type,
            // every tag value must match it.
            if (tagType == null) {
                if (!entityTags.isEmpty()) {
                    diagnostics.add(ValidationDiagnostic.error("Entity " + entity.uid()
                            + " has tags but entity type " + entityTypeName + " does not allow tags"));
                }
            } else {
                for (Map.Entry<String, Value> tagEntry : entityTags.entrySet()) {
                    if (!validateValue(tagEntry.getValue(), tagType)) {
                        diagnostics.add(ValidationDiagnostic.error("Entity " + entity.uid()
                                + " tag '" + tagEntry.getKey()
                                + "' has wrong type: expected " + describeType(tagType)
                                + ", got " + tagEntry.getValue().typeName()));
                    }
                }
            }
        }

        return diagnostics;
    }

    /**
     * Validates a request against the schema.
     *
     * @param request the request to validate
     * @return an immutable list of human-readable error messages (empty if valid)
     */
    public List<String> validateRequest(Request request) {
        // This applies the same filtering as validateEntities: errors only, in an unmodifiable
        // list.
        return validateRequestDiagnostics(request).stream()
                .filter(ValidationDiagnostic::isError)
                .map(ValidationDiagnostic::message)
                .toList();
    }

    /**
     * Validates a request, returning structured diagnostics with severity levels.
     *
     * @param request the request to validate
     * @return a list of diagnostics (empty if valid)
     */
    public List<ValidationDiagnostic> validateRequestDiagnostics(Request request) {
        var diagnostics = new ArrayList<ValidationDiagnostic>();

        String principalType = request.principal().type().name();
        String resourceType = request.resource().type().name();
        // Only the action's ID is looked up; its entity type name is never checked against the
        // schema.
        String actionName = request.action().id().value();

        // Check principal type is declared
        var principalSchema = schema.getEntityType(principalType);
        if (principalSchema == null) {
            diagnostics.add(ValidationDiagnostic.error(
                    "Request principal type is not declared in schema: " + principalType));
        }

        // Check resource type is declared
        var resourceSchema = schema.getEntityType(resourceType);
        if (resourceSchema == null) {
            diagnostics.add(ValidationDiagnostic.error(
                    "Request resource type is not declared in schema: " + resourceType));
        }

        // Check action is declared
        ActionSchema actionSchema = schema.getAction(actionName);
        // An empty appliesTo list puts no restriction on that type. An undeclared principal or
        // resource type still reaches these checks and can add a second error.
        if (actionSchema == null) {
            diagnostics.add(ValidationDiagnostic.error(
                    "Request action is not declared in schema: " + actionName));
        } else {
            // Check action applies to principal type
            if (!actionSchema.appliesTo_principalTypes().isEmpty()
                    && !typeNameMatches(principalType, actionSchema.appliesTo_principalTypes())) {
                diagnostics.add(ValidationDiagnostic.error(
                        "Action '" + actionName + "' does not apply to principal type: " + principalType
                                + ". Expected one of: " + actionSchema.appliesTo_principalTypes()));
            }

            // Check action applies to resource type
            if (!actionSchema.appliesTo_resourceTypes().isEmpty()
                    && !typeNameMatches(resourceType, actionSchema.appliesTo_resourceTypes())) {
                diagnostics.add(ValidationDiagnostic.error(
                        "Action '" + actionName + "' does not apply to resource type: " + resourceType
                                + ". Expected one of: " + actionSchema.appliesTo_resourceTypes()));
            }

            // Validate context
            if (actionSchema.contextType() != null) {
                // Without a declared context type the context is not inspected at all, not even
                // for being a record.
                validateContextShape(request.context(), actionSchema.contextType(), diagnostics);
            }
        }

        return diagnostics;
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /** Recursively validate a Value against a SchemaType. */
    boolean validateValue(Value value, SchemaType expectedType) {
        // The switch has no default, so every SchemaType variant needs a case here and in
        // describeType. Recursion depth follows the nesting of set and record types.
        return switch (expectedType) {
            case SchemaType.StringType ignored -> value instanceof Value.StringValue;
            case SchemaType.LongType ignored -> value instanceof Value.LongValue;
            case SchemaType.BoolType ignored -> value instanceof Value.BoolValue;
            // Entity references compare type names by suffix, so "User" accepts a UID of type
            // "App::User"; the ID itself is not checked.
            case SchemaType.EntityRefType(String entityTypeName) -> value instanceof Value.EntityUIDValue e
                            && typeNameEquals(e.value().type().name(), entityTypeName);
            // An empty set matches any element type. Otherwise the first mismatching element fails
            // the whole set.
            case SchemaType.SetType(SchemaType elementType) -> {
                if (value instanceof Value.SetValue sv) {
                    boolean allMatch = true;
                    for (Value elem : sv.elements()) {
                        if (!validateValue(elem, elementType)) {
                            allMatch = false;
                            break;
                        }
                    }
                    yield allMatch;
                }
                yield false;
            }
            case SchemaType.RecordType(Map<String, SchemaType.AttributeSchema> attrs, boolean open) -> {
                if (value instanceof Value.RecordValue rv) {
                    Map<String, Value> fields = rv.fields();
                    // Check all required schema attributes are present and correctly typed
                    boolean valid = true;
                    // A missing optional field passes, but a present field must match its type
                    // whatever its required flag. The loop stops at the first failure, since only
                    // a boolean comes back.
                    for (var entry : attrs.entrySet()) {
                        if (entry.getValue().required() && !fields.containsKey(entry.getKey())) {
                            valid = false;
                            break;
                        }
                        Value fieldVal = fields.get(entry.getKey());
                        if (fieldVal != null && !validateValue(fieldVal, entry.getValue().type())) {
                            valid = false;
                            break;
                        }
                    }
                    // Check no unexpected attributes
                    if (valid && !open) {
                        for (String key : fields.keySet()) {
                            if (!attrs.containsKey(key)) {
                                valid = false;
                                break;
                            }
                        }
                    }
                    yield valid;
                }
                yield false;
            }
            // The extension's function name must equal the declared name; ip values carry the
            // name "ip" and satisfy the declared type "ipaddr".
            case SchemaType.ExtensionType(String name) -> value instanceof Value.ExtensionValue ext
                            && (ext.functionName().equals(name)
                                    || ext.functionName().equals("ip") && name.equals("ipaddr"));
        };
    }

    /** Validate a context Value against the action's context record type. */
    private void validateContextShape(Value context, SchemaType.RecordType contextType,
            List<ValidationDiagnostic> diagnostics) {
        // Unlike validateValue, this reports every problem instead of stopping at the first one. A
        // missing required attribute yields one error and no type error, since its value is null.
        if (context instanceof Value.RecordValue rv) {
            Map<String, Value> fields = rv.fields();
            // Check required attributes and types
            for (var entry : contextType.attributes().entrySet()) {
                String attrName = entry.getKey();
                SchemaType.AttributeSchema attrSchema = entry.getValue();
                if (attrSchema.required() && !fields.containsKey(attrName)) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Request context is missing required attribute: " + attrName));
                }
                Value fieldVal = fields.get(attrName);
                if (fieldVal != null && !validateValue(fieldVal, attrSchema.type())) {
                    diagnostics.add(ValidationDiagnostic.error(
                            "Request context attribute '" + attrName
                                    + "' has wrong type: expected " + describeType(attrSchema.type())
                                    + ", got " + fieldVal.typeName()));
                }
            }
            // Check no unexpected attributes
            if (!contextType.openAttributes()) {
                for (String key : fields.keySet()) {
                    if (!contextType.attributes().containsKey(key)) {
                        diagnostics.add(ValidationDiagnostic.error(
                                "Request context has unexpected attribute: " + key));
                    }
                }
            }
        } else {
            // Any context that is not a record yields this single error and nothing else.
            diagnostics.add(ValidationDiagnostic.error("Request context is not a Record"));
        }
    }

    /** Check if a type name matches, handling both full and short names. */
    private boolean typeNameMatches(String typeName, Collection<String> allowedTypes) {
        if (allowedTypes.contains(typeName)) {
            return true;
        }
        // Also check if the short name matches
        for (String allowed : allowedTypes) {
            // Either side may be qualified: "User" matches allowed "App::User", and "App::User"
            // matches allowed "User". The "::" in the suffix stops "SuperUser" from matching
            // "User".
            if (allowed.endsWith("::" + typeName) || typeName.endsWith("::" + allowed)) {
                return true;
            }
            // Compare unqualified names, when both names resolve to the same declared type: a
            // same-named type of another namespace is not allowed.
            String bareName = typeName.contains("::") ? typeName.substring(typeName.lastIndexOf("::") + 2) : typeName;
            String bareAllowed = allowed.contains("::") ? allowed.substring(allowed.lastIndexOf("::") + 2) : allowed;
            if (bareName.equals(bareAllowed) && schema.getEntityType(typeName) != null
                    && schema.getEntityType(typeName) == schema.getEntityType(allowed)) {
                return true;
            }
        }
        return false;
    }

    /** Compare two type names, handling unqualified vs qualified. */
    private boolean typeNameEquals(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        // "User" matches "MyApp::User" and vice versa
        return a.endsWith("::" + b) || b.endsWith("::" + a);
    }

    /** Human-readable description of a SchemaType for error messages. */
    private String describeType(SchemaType type) {
        return switch (type) {
            case SchemaType.StringType ignored -> "String";
            case SchemaType.LongType ignored -> "Long";
            case SchemaType.BoolType ignored -> "Bool";
            case SchemaType.EntityRefType(String name) -> "Entity<" + name + ">";
            case SchemaType.SetType(SchemaType elem) -> "Set<" + describeType(elem) + ">";
            // Records print without their fields, so a record mismatch message does not say which
            // field failed.
            case SchemaType.RecordType ignored -> "Record";
            case SchemaType.ExtensionType(String name) -> "Extension(" + name + ")";
        };
    }
}
