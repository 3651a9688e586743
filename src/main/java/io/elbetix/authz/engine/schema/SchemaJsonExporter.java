package io.elbetix.authz.engine.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.parser.AuthzParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Exports an {@link AuthzSchema} to Cedar JSON schema format.
 *
 * <p>Produces a JSON document with namespace structure, entity type definitions (shape, member-of
 * relationships, tags, enum values), and action definitions (applies-to constraints, member-of
 * relationships). Namespace prefixes are stripped from types within their own namespace.
 */
public final class SchemaJsonExporter {

	/**
	 * One shared mapper, configured once. INDENT_OUTPUT makes export return pretty-printed JSON.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	private SchemaJsonExporter() {
		// utility class
	}

	/**
	 * Export an AuthzSchema to an indented Cedar JSON schema string.
	 *
	 * @param schema the AuthzSchema to export
	 * @return Cedar JSON string
	 * @throws AuthzParseException if serialization fails
	 */
	public static String export(AuthzSchema schema) {
		try {
			ObjectNode root = exportToNode(schema);
			return MAPPER.writeValueAsString(root);
		} catch (Exception e) {
			// Any failure is wrapped, including runtime ones raised while building nodes.
			// exportToNode itself does not wrap.
			throw new AuthzParseException("Failed to export schema to JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Export an AuthzSchema to a Jackson ObjectNode representing the Cedar JSON schema.
	 *
	 * <p>The emitted namespaces are the schema's declared namespaces together with the owning
	 * namespace of every common type, entity type and action.
	 *
	 * @param schema the AuthzSchema to export
	 * @return ObjectNode containing the Cedar JSON schema, with namespaces in sorted name order
	 */
	public static ObjectNode exportToNode(AuthzSchema schema) {
		// Bucket every declaration into its owning namespace. The owner of a qualified common-type /
		// entity-type key is the longest declared namespace prefix; an unqualified key belongs to the
		// schema's single namespace, or otherwise to the implicit (empty) namespace.
		Map<String, ObjectNode> commonTypesByNs = new HashMap<>();
		Map<String, ObjectNode> entityTypesByNs = new HashMap<>();
		Map<String, ObjectNode> actionsByNs = new HashMap<>();
		// Sorted, and seeded with the declared namespaces, so a declared namespace with no
		// declarations is still emitted with empty entityTypes and actions.
		Set<String> namespaces = new TreeSet<>(schema.namespaces());

		for (Map.Entry<String, SchemaType> entry : schema.commonTypes().entrySet()) {
			String ns = ownerNamespace(entry.getKey(), schema.namespaces());
			namespaces.add(ns);
			// The key is written relative to its owner: "App::User" owned by "App" becomes "User".
			section(commonTypesByNs, ns).set(stripNamespaceOrKeep(entry.getKey(), prefix(ns)), exportSchemaType(entry.getValue()));
		}
		for (Map.Entry<String, EntityTypeSchema> entry : schema.entityTypes().entrySet()) {
			String ns = ownerNamespace(entry.getKey(), schema.namespaces());
			namespaces.add(ns);
			section(entityTypesByNs, ns).set(stripNamespaceOrKeep(entry.getKey(), prefix(ns)), exportEntityType(entry.getValue(), ns));
		}
		// An action lives in its declaring namespace, read from its entity-type name (`Declaring::Action`);
		// a bare `Action` type belongs to the implicit (empty) namespace.
		for (Map.Entry<EntityUID, ActionSchema> entry : schema.actions().entrySet()) {
			EntityUID uid = entry.getKey();
			String ns = declaringNamespace(uid.type().name());
			namespaces.add(ns);
			// The action id alone becomes the JSON key within its namespace.
			section(actionsByNs, ns).set(uid.id().value(), exportAction(entry.getValue(), ns));
		}

		// Emit every namespace in sorted order; each has commonTypes (only when it owns some),
		// entityTypes and actions.
		ObjectNode root = MAPPER.createObjectNode();
		for (String ns : namespaces) {
			ObjectNode nsDef = MAPPER.createObjectNode();
			// commonTypes appears only for namespaces that own some. entityTypes and actions are
			// always present, as empty objects if needed.
			if (commonTypesByNs.containsKey(ns)) {
				nsDef.set("commonTypes", commonTypesByNs.get(ns));
			}
			nsDef.set("entityTypes", section(entityTypesByNs, ns));
			nsDef.set("actions", section(actionsByNs, ns));
			root.set(ns, nsDef);
		}

		return root;
	}

	/**
	 * The namespace that owns declaration key {@code key}: the longest declared namespace that is a
	 * {@code Ns::} prefix of it; else, for a bare key, the schema's single non-empty namespace or the
	 * implicit (empty) namespace; else, for a qualified key, its own namespace.
	 */
	private static String ownerNamespace(String key, Set<String> declared) {
		// Walk the '::' boundaries from the longest prefix down; the first declared hit is the deepest.
		for (int sep = key.lastIndexOf("::"); sep > 0; sep = key.lastIndexOf("::", sep - 1)) {
			String candidate = key.substring(0, sep);
			if (declared.contains(candidate)) return candidate;
		}
		if (!key.contains("::")) {
			// A bare key goes to the single declared namespace only when there is exactly one and
			// it is non-empty; otherwise it goes to "".
			return declared.size() == 1 && !declared.contains("") ? declared.iterator().next() : "";
		}
		// A qualified key with no declared prefix falls back to its namespace as AuthzSchema
		// extracts it.
		return AuthzSchema.extractNamespace(key);
	}

	/**
	 * The declaring namespace of an action uid's entity-type name: {@code Declaring::Action} →
	 * {@code Declaring}; anything else → {@code ""}.
	 */
	private static String declaringNamespace(String actionTypeName) {
		String suffix = "::Action";
		return actionTypeName.endsWith(suffix)
			? actionTypeName.substring(0, actionTypeName.length() - suffix.length())
			: "";
	}

	private static ObjectNode section(Map<String, ObjectNode> byNs, String ns) {
		return byNs.computeIfAbsent(ns, k -> MAPPER.createObjectNode());
	}

	private static String prefix(String ns) {
		return ns.isEmpty() ? "" : ns + "::";
	}

	/** Strip {@code prefix} from a declaration key when present; otherwise keep the key as is. */
	private static String stripNamespaceOrKeep(String key, String prefix) {
		// An empty prefix, for the implicit namespace, keeps the key unchanged.
		if (!prefix.isEmpty() && key.startsWith(prefix)) {
			return key.substring(prefix.length());
		}
		return key;
	}

	// ==================== Internal helpers ====================

	private static ObjectNode exportEntityType(EntityTypeSchema entityType, String namespace) {
		ObjectNode node = MAPPER.createObjectNode();

		// An enum entity type emits only its values; shape, memberOfTypes and tags are not
		// written.
		if (entityType.isEnum()) {
			// Enum entity type output: {"enum": ["val1", "val2", ...]}
			ArrayNode enumArr = MAPPER.createArrayNode();
			for (String val : entityType.enumValues()) {
				enumArr.add(val);
			}
			node.set("enum", enumArr);
			return node;
		}

		// Shape (Record type with attributes)
		if (!entityType.attributes().isEmpty()) {
			node.set("shape", exportRecordType(entityType.attributes()));
		}

		// memberOfTypes
		if (!entityType.memberOfTypes().isEmpty()) {
			ArrayNode memberOf = MAPPER.createArrayNode();
			for (String type : entityType.memberOfTypes()) {
				// Strip namespace prefix for types in the same namespace
				String stripped = stripNamespace(type, namespace);
				memberOf.add(stripped);
			}
			node.set("memberOfTypes", memberOf);
		}

		// Tags
		if (entityType.tags() != null) {
			node.set("tags", exportSchemaType(entityType.tags()));
		}

		return node;
	}

	private static ObjectNode exportAction(ActionSchema action, String namespace) {
		ObjectNode node = MAPPER.createObjectNode();

		ObjectNode appliesTo = MAPPER.createObjectNode();

		if (!action.appliesTo_principalTypes().isEmpty()) {
			ArrayNode principalTypes = MAPPER.createArrayNode();
			for (String type : action.appliesTo_principalTypes()) {
				principalTypes.add(stripNamespace(type, namespace));
			}
			appliesTo.set("principalTypes", principalTypes);
		}

		if (!action.appliesTo_resourceTypes().isEmpty()) {
			ArrayNode resourceTypes = MAPPER.createArrayNode();
			for (String type : action.appliesTo_resourceTypes()) {
				resourceTypes.add(stripNamespace(type, namespace));
			}
			appliesTo.set("resourceTypes", resourceTypes);
		}

		if (action.contextType() != null) {
			appliesTo.set("context", exportSchemaType(action.contextType()));
		}

		// appliesTo is left out entirely when it has no principal, resource or context part.
		if (!appliesTo.isEmpty()) {
			node.set("appliesTo", appliesTo);
		}

		// memberOf: the group type is emitted only when it differs from the declaring namespace's Action type
		if (!action.memberOf().isEmpty()) {
			ArrayNode memberOf = MAPPER.createArrayNode();
			for (EntityUID group : action.memberOf()) {
				ObjectNode memberNode = MAPPER.createObjectNode();
				memberNode.put("id", group.id().value());
				// The group type is left out only when it equals this namespace's action type.
				if (!group.type().name().equals(AuthzSchema.actionType(namespace))) {
					memberNode.put("type", group.type().name());
				}
				memberOf.add(memberNode);
			}
			node.set("memberOf", memberOf);
		}

		return node;
	}

	/**
	 * Exports a value of {@link SchemaType} to a Jackson ObjectNode, using type names verbatim.
	 *
	 * @param type the schema type to export
	 * @return JSON representation
	 */
	static ObjectNode exportSchemaType(SchemaType type) {
		ObjectNode node = MAPPER.createObjectNode();

		// The switch has no default, so adding a SchemaType variant requires a case here. A null
		// type throws NullPointerException.
		switch (type) {
			case SchemaType.StringType s -> node.put("type", "String");
			case SchemaType.LongType l -> node.put("type", "Long");
			case SchemaType.BoolType b -> node.put("type", "Boolean");
			case SchemaType.EntityRefType e -> {
				node.put("type", "Entity");
				node.put("name", e.entityTypeName());
			}
			case SchemaType.SetType s -> {
				node.put("type", "Set");
				node.set("element", exportSchemaType(s.elementType()));
			}
			case SchemaType.RecordType r -> {
				node.put("type", "Record");
				ObjectNode attrs = MAPPER.createObjectNode();
				for (Map.Entry<String, SchemaType.AttributeSchema> entry : r.attributes().entrySet()) {
					ObjectNode attrNode = exportSchemaType(entry.getValue().type());
					// required is emitted only when false; true is left implicit.
					if (!entry.getValue().required()) {
						attrNode.put("required", false);
					}
					attrs.set(entry.getKey(), attrNode);
				}
				node.set("attributes", attrs);
				// additionalAttributes is emitted only when true.
				if (r.openAttributes()) {
					node.put("additionalAttributes", true);
				}
			}
			case SchemaType.ExtensionType e -> {
				node.put("type", "Extension");
				node.put("name", e.name());
			}
		}

		return node;
	}

	/**
	 * Exports a RecordType shape to JSON (the "shape" field of an entity type).
	 */
	private static ObjectNode exportRecordType(Map<String, SchemaType.AttributeSchema> attributes) {
		// Entity shapes take only an attribute map, so no additionalAttributes is ever written
		// here.
		ObjectNode node = MAPPER.createObjectNode();
		node.put("type", "Record");

		ObjectNode attrs = MAPPER.createObjectNode();
		for (Map.Entry<String, SchemaType.AttributeSchema> entry : attributes.entrySet()) {
			ObjectNode attrNode = exportSchemaType(entry.getValue().type());
			if (!entry.getValue().required()) {
				attrNode.put("required", false);
			}
			attrs.set(entry.getKey(), attrNode);
		}
		node.set("attributes", attrs);

		return node;
	}

	/**
	 * Strip the namespace prefix from a type name if it belongs to the given namespace.
	 *
	 * @param typeName  fully-qualified type name
	 * @param namespace namespace to strip
	 * @return relative type name
	 */
	private static String stripNamespace(String typeName, String namespace) {
		// The 2 is the length of "::". "App::T" in "App" becomes "T", while "App::Sub::T" stays
		// whole, as a name with "::" reads back as absolute. An empty namespace strips nothing.
		if (!namespace.isEmpty() && typeName.startsWith(namespace + "::")
				&& !typeName.substring(namespace.length() + 2).contains("::")) {
			return typeName.substring(namespace.length() + 2);
		}
		return typeName;
	}
}
