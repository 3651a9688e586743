/*
 * Turns a Cedar-style JSON schema, whose top-level keys are namespaces, into an AuthzSchema of
 * namespaces, entity types, actions and common types. parseRoot makes several passes over the
 * namespace entries. It first gathers qualified entity type names from every namespace, then
 * resolves common types, and then parses entity types and actions, so a type reference can be
 * checked against names from any namespace. parseSchemaType is the shared recursive type parser:
 * it looks up common types already resolved into a shared map and prefixes bare names with the
 * current namespace and "::". The finished schema then has its action groups validated.
 */
package io.elbetix.authz.engine.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.authz.engine.entity.EntityUID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses Cedar-format JSON schema into an {@link AuthzSchema}.
 *
 * <p>Supports commonTypes, entityTypes with shape, and actions with appliesTo.
 */
public final class SchemaJsonParser {

    /**
     * One mapper is shared by every call; Jackson's ObjectMapper can be reused across threads for
     * reading as long as its configuration is not changed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SchemaJsonParser() {}

    /**
     * Parse a Cedar JSON schema string into an AuthzSchema.
     *
     * @param json the JSON schema string
     * @return the parsed schema
     */
    public static AuthzSchema parse(String json) throws IOException {
        // Malformed JSON makes readTree throw, and that IOException propagates to the caller
        // unchanged.
        JsonNode root = MAPPER.readTree(json);
        return parseRoot(root);
    }

    /**
     * Each top-level field name is taken as a namespace, with the empty string standing for the
     * global namespace.
     */
    public static AuthzSchema parseRoot(JsonNode root) {
        // Jackson returns an empty iterator for non-object nodes, so a scalar, array or null root
        // also ends up in the empty-schema branch.
        Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
        if (!fields.hasNext()) {
            // Empty or null root node
            return new AuthzSchema("", Map.of(), Map.of());
        }

        // Linked collections keep JSON document order, which fixes both the output order and the
        // order of the resolution passes below.
        Set<String> allNamespaces = new LinkedHashSet<>();
        Map<String, SchemaType> allCommonTypes = new LinkedHashMap<>();
        Map<String, EntityTypeSchema> allEntityTypes = new LinkedHashMap<>();
        Map<EntityUID, ActionSchema> allActions = new LinkedHashMap<>();

        // Collect namespace entries from root
        List<Map.Entry<String, JsonNode>> nsEntries = new ArrayList<>();
        while (fields.hasNext()) {
            var nsEntry = fields.next();
            nsEntries.add(nsEntry);
            String namespace = nsEntry.getKey();
            allNamespaces.add(namespace);
        }

        // Pre-collect all entity types from all namespaces for cross-namespace resolution
        Set<String> allEntityTypeNames = new LinkedHashSet<>();
        for (var nsEntry : nsEntries) {
            String namespace = nsEntry.getKey();
            JsonNode entityTypesNode = nsEntry.getValue().get("entityTypes");
            if (entityTypesNode != null && entityTypesNode.isObject()) {
                entityTypesNode
                    .fieldNames()
                    .forEachRemaining(name -> {
                        String qualifiedName = namespace.isEmpty() ? name : namespace + "::" + name;
                        allEntityTypeNames.add(qualifiedName);
                    });
            }
        }

        // Parse common types, which may refer to any of those entity types
        for (var nsEntry : nsEntries) {
            parseCommonTypes(nsEntry.getValue().get("commonTypes"), nsEntry.getKey(), allCommonTypes, allEntityTypeNames);
        }

        // Parse entity types and actions (needs common types and entity type names first)
        for (var nsEntry : nsEntries) {
            String namespace = nsEntry.getKey();
            JsonNode nsDef = nsEntry.getValue();

            // Keys come back unqualified and are qualified when copied into allEntityTypes below.
            Map<String, EntityTypeSchema> nsEntityTypes = parseEntityTypes(
                nsDef.get("entityTypes"),
                namespace,
                allCommonTypes,
                allEntityTypeNames
            );
            Map<String, ActionSchema> nsActions = parseActions(nsDef.get("actions"), namespace, allCommonTypes, allEntityTypeNames);

            // Add entity types with qualified names
            for (Map.Entry<String, EntityTypeSchema> entry : nsEntityTypes.entrySet()) {
                String qualifiedName = namespace.isEmpty() ? entry.getKey() : namespace + "::" + entry.getKey();
                allEntityTypes.put(qualifiedName, entry.getValue());
            }

            // Add actions keyed by EntityUID
            for (Map.Entry<String, ActionSchema> entry : nsActions.entrySet()) {
                // Each action is keyed by the namespace's action entity type and the action name,
                // so equal names in different namespaces do not collide.
                allActions.put(new EntityUID(AuthzSchema.actionType(namespace), entry.getKey()), entry.getValue());
            }
        }

        var schema = new AuthzSchema(allNamespaces, allEntityTypes, allActions, allCommonTypes);
        // This runs only after every namespace's actions are in the schema, so group references
        // that cross namespaces are present when checked.
        schema.validateActionGroups();
        return schema;
    }

    /**
     * Adds this namespace's common types to allCommonTypes under qualified names, resolving them
     * in repeated passes so that the order of definitions within the namespace does not matter.
     */
    private static void parseCommonTypes(
        JsonNode commonTypesNode,
        String namespace,
        Map<String, SchemaType> allCommonTypes,
        Set<String> knownEntityTypes
    ) {
        if (commonTypesNode == null || !commonTypesNode.isObject()) {
            return;
        }

        // Collect all common types first
        Map<String, JsonNode> rawCommonTypes = new LinkedHashMap<>();
        var fields = commonTypesNode.fields();
        while (fields.hasNext()) {
            var entry = fields.next();
            // Storing qualified keys lets resolveCommonType find them through namespace + "::" +
            // name.
            String qualifiedName = namespace.isEmpty() ? entry.getKey() : namespace + "::" + entry.getKey();
            rawCommonTypes.put(qualifiedName, entry.getValue());
        }

        // Repeatedly resolve common types until no more progress can be made.
        // Common types can reference other common types, so we iterate to handle forward references.
        int lastSize = -1;
        // The loop ends when every entry is resolved or when a full pass removes nothing. Example:
        // A is an EntityOrCommon reference to B and B is a String, in that order. Pass 1 fails A
        // and resolves B, pass 2 resolves A, and the map is then empty.
        while (!rawCommonTypes.isEmpty() && rawCommonTypes.size() != lastSize) {
            lastSize = rawCommonTypes.size();
            var it = rawCommonTypes.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                try {
                    // An EntityOrCommon reference that names neither a common type resolved so far
                    // nor a known entity type throws, and the entry is retried on the next pass or
                    // reported below.
                    var resolved = parseSchemaType(entry.getValue(), namespace, allCommonTypes, knownEntityTypes);
                    allCommonTypes.put(entry.getKey(), resolved);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the map is being walked.
                    it.remove();
                } catch (Exception ignored) {
                    // Will retry on next pass, might be real cycle or depend on a type
                    // defined later; the loop will stop if no progress at all
                }
            }
        }

        // Example: A and B are EntityOrCommon references to each other and neither is an entity
        // type. Both throw on every pass, the size stays at 2, and the message lists both names.
        if (!rawCommonTypes.isEmpty()) {
            throw new IllegalArgumentException(
                "Unresolvable common type definitions (cycle or missing reference): " + rawCommonTypes.keySet()
            );
        }
    }

    /**
     * Returns the namespace's entity types keyed by their unqualified names, in JSON order.
     */
    private static Map<String, EntityTypeSchema> parseEntityTypes(
        JsonNode entityTypesNode,
        String namespace,
        Map<String, SchemaType> commonTypes,
        Set<String> knownEntityTypes
    ) {
        if (entityTypesNode == null || !entityTypesNode.isObject()) {
            return Map.of();
        }

        Map<String, EntityTypeSchema> result = new LinkedHashMap<>();
        var fields = entityTypesNode.fields();
        while (fields.hasNext()) {
            var entry = fields.next();
            String typeName = entry.getKey();
            JsonNode typeDef = entry.getValue();
            result.put(typeName, parseEntityType(typeName, typeDef, namespace, commonTypes, knownEntityTypes));
        }
        return result;
    }

    /**
     * Two forms are handled: an enum form, which carries only its values and memberOfTypes, and a
     * shaped form with attributes, parents and tags.
     */
    private static EntityTypeSchema parseEntityType(
        String name,
        JsonNode node,
        String namespace,
        Map<String, SchemaType> commonTypes,
        Set<String> knownEntityTypes
    ) {
        Map<String, SchemaType.AttributeSchema> attributes = Map.of();
        Set<String> memberOfTypes = Set.of();
        SchemaType tags = null;

        // For enum types any shape or tags in the node are not read, and the five-argument
        // constructor carries the values.
        JsonNode enumNode = node.get("enum");
        if (enumNode != null && enumNode.isArray()) {
            Set<String> enumValues = new LinkedHashSet<>();
            for (JsonNode e : enumNode) {
                // asText gives the text form of a non-string node, so a numeric entry 5 becomes
                // "5".
                enumValues.add(e.asText());
            }
            JsonNode memberOfNode = node.get("memberOfTypes");
            if (memberOfNode != null && memberOfNode.isArray()) {
                Set<String> members = new LinkedHashSet<>();
                for (JsonNode m : memberOfNode) {
                    String memberType = m.asText();
                    // Names already containing "::" are kept, and nothing is changed in the global
                    // namespace. Example: in "App", "Group" becomes "App::Group", while
                    // "Other::Group" stays as written.
                    if (!namespace.isEmpty() && !memberType.contains("::")) {
                        memberType = namespace + "::" + memberType;
                    }
                    members.add(memberType);
                }
                memberOfTypes = members;
            }
            return new EntityTypeSchema(name, Map.of(), memberOfTypes, null, enumValues);
        }

        JsonNode shapeNode = node.get("shape");
        if (shapeNode != null) {
            // A shape node without "type" parses as a Record. A shape that resolves to anything
            // other than a record leaves the attributes empty rather than failing.
            var type = parseSchemaType(shapeNode, namespace, commonTypes, knownEntityTypes);
            if (type instanceof SchemaType.RecordType rec) {
                attributes = rec.attributes();
            }
        }
        JsonNode memberOfNode = node.get("memberOfTypes");
        if (memberOfNode != null && memberOfNode.isArray()) {
            Set<String> members = new LinkedHashSet<>();
            for (JsonNode m : memberOfNode) {
                String memberType = m.asText();
                // Qualify with namespace if not already qualified
                if (!namespace.isEmpty() && !memberType.contains("::")) {
                    memberType = namespace + "::" + memberType;
                }
                members.add(memberType);
            }
            memberOfTypes = members;
        }

        JsonNode tagsNode = node.get("tags");
        // Tags are only read from an object node; a tags value of any other JSON kind is ignored
        // and tags stays null.
        if (tagsNode != null && tagsNode.isObject()) {
            tags = parseSchemaType(tagsNode, namespace, commonTypes, knownEntityTypes);
        }

        return new EntityTypeSchema(name, attributes, memberOfTypes, tags);
    }

    /**
     * Same pattern as parseEntityTypes: unqualified action names in JSON order, or an empty map if
     * the node is absent or not an object.
     */
    private static Map<String, ActionSchema> parseActions(
        JsonNode actionsNode,
        String namespace,
        Map<String, SchemaType> commonTypes,
        Set<String> knownEntityTypes
    ) {
        if (actionsNode == null || !actionsNode.isObject()) {
            return Map.of();
        }

        Map<String, ActionSchema> result = new LinkedHashMap<>();
        var fields = actionsNode.fields();
        while (fields.hasNext()) {
            var entry = fields.next();
            String actionName = entry.getKey();
            JsonNode actionDef = entry.getValue();
            result.put(actionName, parseAction(actionName, actionDef, namespace, commonTypes, knownEntityTypes));
        }
        return result;
    }

    /**
     * Without appliesTo, the principal and resource sets stay empty and the context stays null.
     */
    private static ActionSchema parseAction(
        String name,
        JsonNode node,
        String namespace,
        Map<String, SchemaType> commonTypes,
        Set<String> knownEntityTypes
    ) {
        Set<String> principalTypes = Set.of();
        Set<String> resourceTypes = Set.of();
        SchemaType.RecordType contextType = null;
        Set<EntityUID> memberOf = Set.of();

        JsonNode appliesToNode = node.get("appliesTo");
        if (appliesToNode != null) {
            principalTypes = parseTypeList(appliesToNode.get("principalTypes"), namespace);
            resourceTypes = parseTypeList(appliesToNode.get("resourceTypes"), namespace);

            JsonNode contextNode = appliesToNode.get("context");
            if (contextNode != null) {
                // A context that is a common-type reference resolving to a record is accepted. Any
                // non-record result leaves the context null without an error.
                SchemaType parsed = parseSchemaType(contextNode, namespace, commonTypes, knownEntityTypes);
                if (parsed instanceof SchemaType.RecordType rec) {
                    contextType = rec;
                }
            }
        }

        JsonNode memberOfNode = node.get("memberOf");
        if (memberOfNode != null && memberOfNode.isArray()) {
            Set<EntityUID> members = new LinkedHashSet<>();
            for (JsonNode m : memberOfNode) {
                // Can be { "type": "Action", "id": "readOnly" } or just string
                String memberName = null;
                String memberType = null;
                // An object entry without "id" leaves memberName null, and the check below skips
                // it.
                if (m.isObject()) {
                    JsonNode idNode = m.get("id");
                    memberName = idNode != null ? idNode.asText() : null;
                    JsonNode typeNode = m.get("type");
                    // A JSON null type is treated like a missing one, so the reference falls back
                    // to the namespace's action type.
                    if (typeNode != null && !typeNode.isNull()) {
                        memberType = typeNode.asText();
                    }
                } else {
                    memberName = m.asText();
                }
                if (memberName != null) {
                    members.add(memberOfReference(memberName, memberType, namespace));
                }
            }
            memberOf = members;
        }

        return new ActionSchema(name, principalTypes, resourceTypes, contextType, memberOf);
    }

    /**
     * Example in "App": ("readOnly", null) gives the App action type with id "readOnly"; ("x",
     * "Action") gives type "App::Action"; ("x", "Other::Action") keeps "Other::Action".
     */
    private static EntityUID memberOfReference(String id, String type, String namespace) {
        if (type == null) {
            return new EntityUID(AuthzSchema.actionType(namespace), id);
        }
        // Unqualified explicit types are qualified with the current namespace.
        String qualifiedType = !type.contains("::") && !namespace.isEmpty() ? namespace + "::" + type : type;
        return new EntityUID(qualifiedType, id);
    }

    /**
     * A missing or non-array node yields an empty set. Names are qualified exactly as
     * memberOfTypes are.
     */
    private static Set<String> parseTypeList(JsonNode node, String namespace) {
        if (node == null || !node.isArray()) {
            return Set.of();
        }
        Set<String> types = new LinkedHashSet<>();
        for (JsonNode t : node) {
            String typeName = t.asText();
            if (!namespace.isEmpty() && !typeName.contains("::")) {
                typeName = namespace + "::" + typeName;
            }
            types.add(typeName);
        }
        return types;
    }

    // ---- Type parsing ----

    static SchemaType parseSchemaType(JsonNode node, String namespace, Map<String, SchemaType> commonTypes) {
        // No entity names are known here, so an EntityOrCommon name that is not a common type
        // always throws on this path.
        return parseSchemaType(node, namespace, commonTypes, Set.of());
    }

    static SchemaType parseSchemaType(
        JsonNode node,
        String namespace,
        Map<String, SchemaType> commonTypes,
        Set<String> knownEntityTypes
    ) {
        // A missing node parses as an open record with no attributes.
        if (node == null) {
            return new SchemaType.RecordType(Map.of(), true);
        }

        String typeName;
        // A node without "type" is read as a Record, so a bare {"attributes": ...} object is
        // accepted.
        if (node.has("type")) {
            typeName = node.get("type").asText();
        } else {
            typeName = "Record";
        }

        return switch (typeName) {
            case "String" -> new SchemaType.StringType();
            case "Long" -> new SchemaType.LongType();
            case "Boolean" -> new SchemaType.BoolType();

            case "Entity" -> {
                // An unqualified name is qualified with the namespace, unless only a global entity
                // type of that name is known.
                String entityName = node.has("name") ? node.get("name").asText() : "Unknown";
                String qualifiedName = !namespace.isEmpty() && !entityName.contains("::") ? namespace + "::" + entityName : entityName;
                // Example in namespace "App" with name "User": if only "User" is known, the result
                // is "User"; if "App::User" is known, or neither name is, the result is
                // "App::User".
                boolean global = !knownEntityTypes.contains(qualifiedName) && knownEntityTypes.contains(entityName);
                yield new SchemaType.EntityRefType(global ? entityName : qualifiedName);
            }

            case "Set" -> {
                JsonNode elemNode = node.get("element");
                // A Set without "element" defaults to a set of strings.
                SchemaType elemType = elemNode != null
                    ? parseSchemaType(elemNode, namespace, commonTypes, knownEntityTypes)
                    : new SchemaType.StringType();
                yield new SchemaType.SetType(elemType);
            }

            case "Record" -> {
                Map<String, SchemaType.AttributeSchema> attrs = new LinkedHashMap<>();
                JsonNode attrsNode = node.get("attributes");
                if (attrsNode != null && attrsNode.isObject()) {
                    var fields = attrsNode.fields();
                    while (fields.hasNext()) {
                        var entry = fields.next();
                        String attrName = entry.getKey();
                        JsonNode attrDef = entry.getValue();
                        SchemaType attrType = parseSchemaType(attrDef, namespace, commonTypes, knownEntityTypes);
                        // An attribute is required unless it explicitly says otherwise; a missing
                        // "required" counts as true.
                        boolean required = !attrDef.has("required") || attrDef.get("required").asBoolean(true);
                        attrs.put(attrName, new SchemaType.AttributeSchema(attrType, required));
                    }
                }
                // Records are closed unless additionalAttributes is present and true.
                boolean open = node.has("additionalAttributes") && node.get("additionalAttributes").asBoolean(false);
                yield new SchemaType.RecordType(attrs, open);
            }

            case "Extension" -> {
                String extName = node.has("name") ? node.get("name").asText() : "unknown";
                yield new SchemaType.ExtensionType(extName);
            }

            case "EntityOrCommon" -> {
                String name = node.has("name") ? node.get("name").asText() : "Unknown";
                String qualifiedName = !namespace.isEmpty() && !name.contains("::") ? namespace + "::" + name : name;

                // A common type takes precedence over an entity type of the same name.
                SchemaType resolved = resolveCommonType(name, namespace, commonTypes);
                if (resolved != null) {
                    yield resolved;
                }
                // Example in "App": name "Team" throws unless "App::Team" or "Team" is a known
                // entity type.
                if (!knownEntityTypes.contains(qualifiedName) && !knownEntityTypes.contains(name)) {
                    throw new IllegalArgumentException("type `" + name + "` is not defined as a common type or entity type");
                }
                // A name known only as a global entity type keeps its bare form.
                yield new SchemaType.EntityRefType(knownEntityTypes.contains(qualifiedName) ? qualifiedName : name);
            }

            // An unresolved name becomes an entity reference exactly as written. It is neither
            // qualified with the namespace nor checked against knownEntityTypes, and no exception
            // is thrown, so the common-type passes do not retry it.
            default -> {
                // Could be a common type reference
                SchemaType resolved = resolveCommonType(typeName, namespace, commonTypes);
                yield resolved != null ? resolved : new SchemaType.EntityRefType(typeName);
            }
        };
    }

    /**
     * The exact name is tried first and then the namespace-qualified one. Example in "App": "Addr"
     * looks up "Addr", then "App::Addr", so a global "Addr" wins over "App::Addr".
     */
    private static SchemaType resolveCommonType(String typeName, String namespace, Map<String, SchemaType> commonTypes) {
        // With no common types, both lookups would miss anyway, so null is returned at once.
        if (commonTypes.isEmpty()) {
            return null;
        }

        SchemaType resolved = commonTypes.get(typeName);
        if (resolved != null) {
            return resolved;
        }

        if (!namespace.isEmpty() && !typeName.contains("::")) {
            resolved = commonTypes.get(namespace + "::" + typeName);
            if (resolved != null) {
                return resolved;
            }
        }

        return null;
    }
}
