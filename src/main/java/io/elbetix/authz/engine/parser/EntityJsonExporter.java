/*
 * Turns an entity collection into a JSON array: exportToNode walks every entity, exportEntity
 * writes its uid, attrs, parents and tags, and exportValue recursively maps each attribute or tag
 * value to a JSON node. One shared mapper creates all nodes and writes the final string. Entity
 * references inside values are wrapped under "__entity" and extension values under "__extn", the
 * markers EntityJsonParser looks for when reading the JSON back.
 */
package io.elbetix.authz.engine.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.value.Value;

import java.util.Map;

/**
 * Converts {@link Entities} to a JSON array format.
 */
public final class EntityJsonExporter {

    /**
     * Indentation only affects the string built by export; exportToNode returns bare nodes that
     * carry no formatting.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private EntityJsonExporter() {}

    /**
     * Serialize an {@link Entities} collection to a JSON string.
     *
     * @param entities the entity collection to convert
     * @return a JSON string representing the entities as a JSON array
     */
    public static String export(Entities entities) {
        try {
            ArrayNode root = exportToNode(entities);
            return MAPPER.writeValueAsString(root);
        } catch (Exception e) {
            // Any exception from building or writing the tree is rethrown as AuthzParseException,
            // with the original kept as the cause.
            throw new AuthzParseException("Failed to export entities to JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Serialize an {@link Entities} collection to a Jackson {@link ArrayNode}.
     *
     * @param entities the entity collection to convert
     * @return an array node containing all entities
     */
    public static ArrayNode exportToNode(Entities entities) {
        ArrayNode root = MAPPER.createArrayNode();
        // Array order follows the iteration order of entities.all().
        for (Entity entity : entities.all()) {
            root.add(exportEntity(entity));
        }
        return root;
    }

    private static ObjectNode exportEntity(Entity entity) {
        ObjectNode node = MAPPER.createObjectNode();
        // The top-level uid uses the plain {type, id} form, while references inside values are
        // wrapped under "__entity"; the parser's parseEntityUID accepts both forms.
        node.set("uid", exportEntityUID(entity.uid()));

        ObjectNode attrsNode = MAPPER.createObjectNode();
        for (Map.Entry<String, Value> entry : entity.attrs().entrySet()) {
            attrsNode.set(entry.getKey(), exportValue(entry.getValue()));
        }
        node.set("attrs", attrsNode);

        ArrayNode parentsNode = MAPPER.createArrayNode();
        for (EntityUID parent : entity.parents()) {
            parentsNode.add(exportEntityUID(parent));
        }
        node.set("parents", parentsNode);

        // Tags are written even when empty, so every exported entity has all four keys: uid,
        // attrs, parents and tags.
        ObjectNode tagsNode = MAPPER.createObjectNode();
        for (Map.Entry<String, Value> entry : entity.tags().entrySet()) {
            tagsNode.set(entry.getKey(), exportValue(entry.getValue()));
        }
        node.set("tags", tagsNode);

        return node;
    }

    private static ObjectNode exportEntityUID(EntityUID uid) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("type", uid.type().name());
        node.put("id", uid.id().value());
        return node;
    }

    static JsonNode exportValue(Value value) {
        // This switch has no default, so it must cover every Value subtype to compile; a new
        // subtype needs its own case here.
        return switch (value) {
            case Value.BoolValue b -> MAPPER.getNodeFactory().booleanNode(b.value());
            // A long is emitted as a JSON integer, which the parser's isIntegralNumber check maps
            // back to a LongValue.
            case Value.LongValue l -> MAPPER.getNodeFactory().numberNode(l.value());
            case Value.StringValue s -> MAPPER.getNodeFactory().textNode(s.value());
            case Value.EntityUIDValue e -> {
                ObjectNode node = MAPPER.createObjectNode();
                ObjectNode inner = MAPPER.createObjectNode();
                inner.put("type", e.value().type().name());
                inner.put("id", e.value().id().value());
                node.set("__entity", inner);
                yield node;
            }
            case Value.SetValue s -> {
                ArrayNode arr = MAPPER.createArrayNode();
                for (Value el : s.elements()) {
                    arr.add(exportValue(el));
                }
                yield arr;
            }
            case Value.RecordValue r -> {
                ObjectNode rec = MAPPER.createObjectNode();
                for (Map.Entry<String, Value> entry : r.fields().entrySet()) {
                    rec.set(entry.getKey(), exportValue(entry.getValue()));
                }
                yield rec;
            }
            case Value.ExtensionValue ext -> {
                ObjectNode node = MAPPER.createObjectNode();
                ObjectNode inner = MAPPER.createObjectNode();
                inner.put("fn", ext.functionName());
                // The argument is stored as inner's toString text; when reading back, the parser
                // re-parses it for ip, decimal, datetime and duration, so those types must print
                // text their parse methods accept.
                inner.put("arg", ext.inner().toString());
                node.set("__extn", inner);
                yield node;
            }
        };
    }
}
