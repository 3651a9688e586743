package io.elbetix.authz.engine.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.extensions.AuthzDatetime;
import io.elbetix.authz.engine.extensions.AuthzDecimal;
import io.elbetix.authz.engine.extensions.AuthzDuration;
import io.elbetix.authz.engine.extensions.IpAddress;
import io.elbetix.authz.engine.schema.AuthzSchema;
import io.elbetix.authz.engine.schema.EntityTypeSchema;
import io.elbetix.authz.engine.schema.SchemaType;
import io.elbetix.authz.engine.schema.SchemaValidator;
import io.elbetix.authz.engine.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Parses JSON entity descriptions into {@link Entities}.
 * <p>
 * Expects a JSON array of entity objects, each with:
 * <ul>
 *   <li>{@code uid} – {@code {type, id}}</li>
 *   <li>{@code attrs} – JSON object mapping attribute names to values</li>
 *   <li>{@code parents} – JSON array of {@code {type, id}} entity references</li>
 *   <li>{@code tags} – JSON object mapping tag names to values (optional)</li>
 * </ul>
 *
 * <p>Value types are inferred from JSON: booleans, integers, strings, arrays (→ Set),
 * and objects with {@code __entity} markers (→ EntityUID).
 */
public final class EntityJsonParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EntityJsonParser() {}

    /**
     * Parse entities from a JSON string.
     *
     * @param json the JSON array string
     * @return parsed entities
     */
    public static Entities parse(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            return parseArray(root);
        } catch (IOException e) {
            // Malformed JSON text arrives as an IOException and is rethrown as AuthzParseException
            // with the cause kept.
            throw new AuthzParseException("Failed to parse entity JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Parse and validate entities from a JSON string against a schema.
     *
     * @param json   the JSON array string
     * @param schema the schema to validate against
     * @return parsed and validated entities
     */
    public static Entities parse(String json, AuthzSchema schema) {
        try {
            JsonNode root = MAPPER.readTree(json);
            return parseArray(root, schema);
        } catch (IOException e) {
            throw new AuthzParseException("Failed to parse entity JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Parse a Jackson JsonNode array into Entities.
     */
    public static Entities parseArray(JsonNode root) {
        return parseArray(root, null);
    }

    /**
     * Parse and optionally validate a Jackson JsonNode array into Entities.
     */
    public static Entities parseArray(JsonNode root, AuthzSchema schema) {
        // An empty array is accepted and yields an empty Entities.
        if (!root.isArray()) {
            throw new AuthzParseException("Entity JSON must be an array");
        }

        List<Entity> entities = new ArrayList<>();
        for (JsonNode node : root) {
            // With a schema, values are coerced during parsing, and the whole collection is
            // validated only afterwards. Every entity must parse before any schema error is
            // reported, and all errors are joined with "; " into one exception.
            if (schema != null) {
                entities.add(parseEntity(node, schema));
            } else {
                entities.add(parseEntity(node));
            }
        }

        Entities result = Entities.create(entities);

        if (schema != null) {
            SchemaValidator validator = new SchemaValidator(schema);
            List<String> errors = validator.validateEntities(result);
            if (!errors.isEmpty()) {
                throw new AuthzParseException(
                    "Entity validation failed against schema: " + String.join("; ", errors)
                );
            }
        }

        return result;
    }

    /**
     * Parse a single entity from JSON.
     */
    public static Entity parseEntity(JsonNode node) {
        JsonNode uidNode = node.get("uid");
        EntityUID uid = parseEntityUID(uidNode);

        // A TreeMap keeps attribute names sorted, whatever the key order in the JSON.
        Map<String, Value> attrs = new TreeMap<>();
        JsonNode attrsNode = node.get("attrs");
        // A missing or non-object attrs, parents or tags node is ignored and yields an empty
        // collection rather than an error.
        if (attrsNode != null && attrsNode.isObject()) {
            attrsNode.fields().forEachRemaining(field -> {
                attrs.put(field.getKey(), parseValue(field.getValue()));
            });
        }

        // Duplicate parents collapse, and their JSON order is not kept.
        Set<EntityUID> parents = new HashSet<>();
        JsonNode parentsNode = node.get("parents");
        if (parentsNode != null && parentsNode.isArray()) {
            for (JsonNode p : parentsNode) {
                parents.add(parseEntityUID(p));
            }
        }

        Map<String, Value> tags = new TreeMap<>();
        JsonNode tagsNode = node.get("tags");
        if (tagsNode != null && tagsNode.isObject()) {
            tagsNode.fields().forEachRemaining(field -> {
                tags.put(field.getKey(), parseValue(field.getValue()));
            });
        }

        return new Entity(uid, attrs, parents, tags);
    }

    /**
     * Parse a single entity from JSON with schema-informed type coercion.
     * Attribute and tag values are parsed using the types declared for the
     * entity type in the schema; undeclared values are parsed without coercion.
     */
    public static Entity parseEntity(JsonNode node, AuthzSchema schema) {
        JsonNode uidNode = node.get("uid");
        EntityUID uid = parseEntityUID(uidNode);

        // Find the entity type schema
        EntityTypeSchema typeSchema = schema.getEntityType(uid.type().name());

        Map<String, Value> attrs = new TreeMap<>();
        JsonNode attrsNode = node.get("attrs");
        if (attrsNode != null && attrsNode.isObject()) {
            attrsNode.fields().forEachRemaining(field -> {
                SchemaType expectedType = null;
                if (typeSchema != null) {
                    SchemaType.AttributeSchema attr = typeSchema.attributes().get(field.getKey());
                    if (attr != null) {
                        expectedType = attr.type();
                    }
                }
                attrs.put(field.getKey(), parseValueWithType(field.getValue(), expectedType));
            });
        }

        Set<EntityUID> parents = new HashSet<>();
        JsonNode parentsNode = node.get("parents");
        if (parentsNode != null && parentsNode.isArray()) {
            for (JsonNode p : parentsNode) {
                parents.add(parseEntityUID(p));
            }
        }

        Map<String, Value> tags = new TreeMap<>();
        JsonNode tagsNode = node.get("tags");
        if (tagsNode != null && tagsNode.isObject()) {
            // Every tag of an entity shares one declared value type.
            SchemaType tagValueType = (typeSchema != null) ? typeSchema.tags() : null;
            tagsNode.fields().forEachRemaining(field -> {
                tags.put(field.getKey(), parseValueWithType(field.getValue(), tagValueType));
            });
        }

        return new Entity(uid, attrs, parents, tags);
    }

    /**
     * Parse an entity UID from JSON.
     * Accepts {@code {"type": "...", "id": "..."}} or {@code {"__entity": {"type","id"}}}.
     */
    private static EntityUID parseEntityUID(JsonNode node) {
        // An entity with no "uid" field fails here.
        if (node == null) {
            throw new AuthzParseException("Missing entity UID");
        }

        // Direct form: {"type":"T","id":"id"}
        if (node.has("type") && node.has("id")) {
            return new EntityUID(node.get("type").asText(), node.get("id").asText());
        }

        // Wrapped form: {"__entity": {"type":...,"id":...}}
        if (node.has("__entity")) {
            JsonNode inner = node.get("__entity");
            return new EntityUID(inner.get("type").asText(), inner.get("id").asText());
        }

        throw new AuthzParseException("Invalid entity UID format: " + node);
    }

    /**
     * Parse a JSON value into a {@link Value}.
     * Supports JSON types generated by {@link EntityJsonExporter}:
     * <ul>
     *   <li>JSON boolean → BoolValue</li>
     *   <li>JSON integer → LongValue</li>
     *   <li>JSON string → StringValue</li>
     *   <li>JSON array → SetValue</li>
     *   <li>JSON object with {@code __entity} → EntityUIDValue</li>
     *   <li>JSON object with {@code __extn} → ExtensionValue</li>
     *   <li>Other JSON object → RecordValue</li>
     * </ul>
     */
    private static Value parseValue(JsonNode node) {
        if (node.isBoolean()) {
            return Value.ofBool(node.asBoolean());
        }
        // Only integral numbers are accepted. A value like 1.5 reaches the unsupported-type
        // exception.
        if (node.isIntegralNumber()) {
            return Value.ofLong(node.asLong());
        }
        if (node.isTextual()) {
            return Value.ofString(node.asText());
        }
        if (node.isArray()) {
            // Keeps first-seen order and drops duplicates by Value equality, so [1,1,2] becomes a
            // two-element set {1,2}.
            Set<Value> elements = new LinkedHashSet<>();
            for (JsonNode el : node) {
                elements.add(parseValue(el));
            }
            return Value.ofSet(elements);
        }
        if (node.isObject()) {
            // Entity reference: {"__entity": {"type":..,"id":..}}
            if (node.has("__entity")) {
                return Value.ofEntityUID(parseEntityUID(node));
            }
            // Extension value: {"__extn": {"fn":..,"arg":..}}
            if (node.has("__extn")) {
                JsonNode extn = node.get("__extn");
                String fn = extn.get("fn").asText();
                String arg = extn.get("arg").asText();
                return switch (fn) {
                    case "ip" -> new Value.ExtensionValue("ip", IpAddress.parse(arg));
                    case "decimal" -> new Value.ExtensionValue("decimal", AuthzDecimal.parse(arg));
                    case "datetime" -> new Value.ExtensionValue("datetime", AuthzDatetime.parse(arg));
                    case "duration" -> new Value.ExtensionValue("duration", AuthzDuration.parse(arg));
                    // An unrecognised fn is kept with its raw arg string as the inner value.
                    default -> new Value.ExtensionValue(fn, arg);
                };
            }
            // Plain object → Record
            Map<String, Value> fields = new TreeMap<>();
            node.fields().forEachRemaining(field -> {
                fields.put(field.getKey(), parseValue(field.getValue()));
            });
            return Value.ofRecord(fields);
        }
        if (node.isNull()) {
            // JSON null is rejected at any depth, including inside arrays and records.
            throw new AuthzParseException("No null value supported; encountered JSON null");
        }
        throw new AuthzParseException("Unsupported JSON value type: " + node.getNodeType());
    }

    /**
     * Parse a JSON value with schema-informed type coercion.
     * Uses the declared schema type to coerce string values into extension
     * values and {@code {type, id}} objects into entity references.
     */
    private static Value parseValueWithType(JsonNode node, SchemaType expectedType) {
        // With no declared type, parsing is the same as in the schema-less path.
        if (expectedType == null) return parseValue(node);

        return switch (expectedType) {
            case SchemaType.ExtensionType ext -> {
                // Only JSON strings are coerced, and "ipaddr" is stored under the name "ip".
                // Non-strings, such as an exporter-written {"__extn":...} object, fall back to
                // untyped parsing.
                if (node.isTextual()) {
                    String s = node.asText();
                    yield switch (ext.name()) {
                        case "ip", "ipaddr" -> new Value.ExtensionValue("ip", IpAddress.parse(s));
                        case "decimal" -> new Value.ExtensionValue("decimal", AuthzDecimal.parse(s));
                        case "datetime" -> new Value.ExtensionValue("datetime", AuthzDatetime.parse(s));
                        case "duration" -> new Value.ExtensionValue("duration", AuthzDuration.parse(s));
                        default -> new Value.ExtensionValue(ext.name(), s);
                    };
                }
                yield parseValue(node); // fallback for already-typed JSON
            }
            case SchemaType.EntityRefType ref -> {
                // A bare {"type","id"} object becomes an entity reference only where the schema
                // declares an entity type. Untyped parsing would turn {"type":"User","id":"7"}
                // into a record with the fields id and type.
                if (node.isObject() && node.has("type") && node.has("id") && !node.has("__entity")) {
                    yield Value.ofEntityUID(new EntityUID(
                        node.get("type").asText(),
                        node.get("id").asText()
                    ));
                }
                yield parseValue(node);
            }
            case SchemaType.SetType setType -> {
                if (node.isArray()) {
                    Set<Value> elements = new LinkedHashSet<>();
                    for (JsonNode el : node) {
                        // The element type applies to each element, so a JSON array of strings
                        // declared as a set of ip becomes a set of ip extension values.
                        elements.add(parseValueWithType(el, setType.elementType()));
                    }
                    yield Value.ofSet(elements);
                }
                yield parseValue(node);
            }
            case SchemaType.RecordType recType -> {
                // Marker objects fall through to parseValue. Record fields the schema does not
                // declare are parsed untyped.
                if (node.isObject() && !node.has("__entity") && !node.has("__extn")) {
                    Map<String, Value> fields = new TreeMap<>();
                    node.fields().forEachRemaining(field -> {
                        SchemaType.AttributeSchema attr = recType.attributes().get(field.getKey());
                        SchemaType fieldType = (attr != null) ? attr.type() : null;
                        fields.put(field.getKey(), parseValueWithType(field.getValue(), fieldType));
                    });
                    yield Value.ofRecord(fields);
                }
                yield parseValue(node);
            }
            // Declared primitive types are not checked here. parseArray reports mismatches through
            // SchemaValidator, but a direct call to parseEntity(node, schema) does not validate.
            default -> parseValue(node); // other types are parsed without coercion
        };
    }
}
