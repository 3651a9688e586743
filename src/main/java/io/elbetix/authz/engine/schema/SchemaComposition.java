package io.elbetix.authz.engine.schema;

import io.elbetix.authz.engine.entity.EntityUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Schema merging applied across any number of parsed schemas, keyed by document id.
 *
 * <p>A cross-document collision on the <em>same</em> key and the <em>same</em> definition is an
 * allowed reuse. The same key with a <em>different</em> definition has no sound composite definition,
 * so every document declaring it is rejected and the collision reported as a {@link Conflict}. The
 * comparison runs over type names resolved against each key's namespace.
 *
 * <p>Two distinct keys that reduce to the same bare name across namespaces, none of them declared
 * globally, are reported as an {@link Ambiguity}.
 */
public final class SchemaComposition {

	public static final String ENTITY_TYPE = "entityType";

	public static final String ACTION = "action";

	public static final String COMMON_TYPE = "commonType";

	/**
	 * Description of a cross-document collision that makes the result unreliable.
	 *
	 * @param kind the kind of declaration involved ({@code "entityType"}, {@code "action"} or
	 * {@code "commonType"})
	 * @param key the colliding key
	 * @param documentIds the ids of the documents that declare {@code key} inconsistently with one of
	 * the others
	 */
	public record Conflict(String kind, String key, List<String> documentIds) {
	}

	/**
	 * A cross-document reuse of one bare name across namespaces: {@code bareName} is declared under
	 * several keys, none of them at the global scope.
	 *
	 * @param kind the kind of declaration involved ({@code "entityType"}, {@code "action"} or
	 * {@code "commonType"})
	 * @param bareName the shared final-segment name
	 * @param keys the colliding declaration keys, in sorted order
	 * @param documentIds the ids of the documents involved, in sorted order
	 */
	public record Ambiguity(String kind, String bareName, List<String> keys, List<String> documentIds) {
	}

	/**
	 * Outcome of composing a set of schemas.
	 *
	 * @param schema the merged schema, or {@code null} when every document conflicts
	 * @param conflicts cross-document conflicts on the same key and kind, sorted by kind then key
	 * @param ambiguities cross-document bare-name reuses across namespaces, sorted by kind then bare
	 * name
	 * @param rejectedDocumentIds ids of the conflicting documents, excluded from {@code schema}, in
	 * sorted order
	 */
	public record Result(
		AuthzSchema schema,
		List<Conflict> conflicts,
		List<Ambiguity> ambiguities,
		List<String> rejectedDocumentIds
	) {
		/**
		 * An empty result: no schema, no conflicts, no ambiguities, no rejections.
		 *
		 * @return the empty result
		 */
		public static Result empty() {
			return new Result(null, List.of(), List.of(), List.of());
		}

		/**
		 * Whether every input document contributed to {@link #schema()} without conflict. An
		 * {@link #ambiguities() ambiguity} does not make a result unclean.
		 *
		 * @return {@code true} when {@link #conflicts()} and {@link #rejectedDocumentIds()} are both
		 * empty
		 */
		public boolean isClean() {
			return conflicts.isEmpty() && rejectedDocumentIds.isEmpty();
		}
	}

	/** Canonical definition used as a merge identity; documents agreeing on it may overlap safely. */
	@FunctionalInterface
	private interface Identity<T> {
		Object of(KeyView key, T declaration, Set<String> declaredTypes);
	}

	/**
	 * A section key with its naming laid out once: its key text, its final-segment name, its namespace
	 * for type-name resolution, and whether it lives at the global scope (an unqualified type key, or
	 * an action of the bare {@code Action} type).
	 */
	private record KeyView(String label, String bareName, String namespace, boolean global) {
	}

	private static KeyView typeKey(String key) {
		// A type key is global only when it has no "::". For example, "App::User" has bare name
		// "User" and is not global.
		return new KeyView(key, bareName(key), AuthzSchema.extractNamespace(key), !key.contains("::"));
	}

	/**
	 * An action's namespace comes from its type: "App::Action" gives "App", "Action" gives "" and
	 * is global, and any other type gives "" without being global. The bare name is the action id.
	 */
	private static KeyView actionKey(EntityUID key) {
		String type = key.type().name();
		String suffix = "::Action";
		return new KeyView(
			key.toString(),
			key.id().value(),
			type.endsWith(suffix) ? type.substring(0, type.length() - suffix.length()) : "",
			type.equals("Action")
		);
	}

	/**
	 * Insertion order follows the section's own iteration order.
	 */
	private static <K, T> Map<KeyView, T> viewed(Map<K, T> section, Function<K, KeyView> view) {
		Map<KeyView, T> byView = new LinkedHashMap<>();
		section.forEach((key, declaration) -> byView.put(view.apply(key), declaration));
		return byView;
	}

	private SchemaComposition() {}

	/**
	 * Compose the given schemas, keyed by their document ids, into one.
	 *
	 * @throws IllegalArgumentException if a document id or a parsed schema is {@code null}
	 */
	public static Result compose(Map<String, AuthzSchema> parsedByDocumentId) {
		// A null or empty input is not an error: it yields the empty result, with a null schema.
		if (parsedByDocumentId == null || parsedByDocumentId.isEmpty()) {
			return Result.empty();
		}
		// Every entry is checked before any work, so a null id or schema fails before any conflict
		// is gathered.
		parsedByDocumentId.forEach((documentId, parsed) -> {
			if (documentId == null || parsed == null) {
				throw new IllegalArgumentException("a document id and its parsed schema must both be present");
			}
		});

		List<Conflict> conflicts = new ArrayList<>();
		Set<String> rejected = new TreeSet<>();
		collectConflicts(
			parsedByDocumentId,
			ENTITY_TYPE,
			schema -> viewed(schema.entityTypes(), SchemaComposition::typeKey),
			SchemaComposition::entityTypeIdentity,
			conflicts,
			rejected
		);
		collectConflicts(
			parsedByDocumentId,
			ACTION,
			schema -> viewed(schema.actions(), SchemaComposition::actionKey),
			SchemaComposition::actionIdentity,
			conflicts,
			rejected
		);
		collectConflicts(
			parsedByDocumentId,
			COMMON_TYPE,
			schema -> viewed(schema.commonTypes(), SchemaComposition::typeKey),
			(key, value, declaredTypes) -> resolveRefs(value, key.namespace(), declaredTypes),
			conflicts,
			rejected
		);
		// Sections are appended one after another, so this sort gives the documented kind-then-key
		// order.
		conflicts.sort(Comparator.comparing(Conflict::kind).thenComparing(Conflict::key));

		// Documents merge in sorted id order. Since only agreeing documents remain, a later put
		// replaces an equal canonical form, and the order cannot change the result.
		Map<String, AuthzSchema> accepted = new TreeMap<>(parsedByDocumentId);
		accepted.keySet().removeAll(rejected);
		// When every document is rejected there is no merged schema, and ambiguities are not
		// computed.
		if (accepted.isEmpty()) {
			return new Result(null, List.copyOf(conflicts), List.of(), List.copyOf(rejected));
		}

		// accumulate the parse results directly, ordered so the output is deterministic: conflicting
		// documents are excluded, so a put below only ever replaces an equivalent declaration.
		Set<String> namespaces = new TreeSet<>();
		Map<String, EntityTypeSchema> entityTypes = new TreeMap<>();
		Map<EntityUID, ActionSchema> actions = new TreeMap<>();
		Map<String, SchemaType> commonTypes = new TreeMap<>();
		for (AuthzSchema schema : accepted.values()) {
			// Resolution uses only this document's declared entity types, matching what
			// collectConflicts used for its identities.
			Set<String> declaredTypes = schema.entityTypes().keySet();
			namespaces.addAll(schema.namespaces());
			// The merged schema holds the resolved canonical form, not the names as written.
			schema.entityTypes().forEach((key, entityType) -> entityTypes.put(key, canonical(key, entityType, declaredTypes)));
			schema.actions().forEach((key, action) -> actions.put(key, canonical(key, action, declaredTypes)));
			schema.commonTypes().forEach(commonTypes::put);
		}
		List<Ambiguity> ambiguities = new ArrayList<>();
		collectAmbiguities(ENTITY_TYPE, accepted, schema -> viewed(schema.entityTypes(), SchemaComposition::typeKey), ambiguities);
		collectAmbiguities(ACTION, accepted, schema -> viewed(schema.actions(), SchemaComposition::actionKey), ambiguities);
		collectAmbiguities(COMMON_TYPE, accepted, schema -> viewed(schema.commonTypes(), SchemaComposition::typeKey), ambiguities);
		// Same ordering rule as the conflicts: by kind, then bare name.
		ambiguities.sort(Comparator.comparing(Ambiguity::kind).thenComparing(Ambiguity::bareName));
		AuthzSchema merged = new AuthzSchema(namespaces, entityTypes, actions, commonTypes);
		return new Result(merged, List.copyOf(conflicts), List.copyOf(ambiguities), List.copyOf(rejected));
	}

	/**
	 * Detect cross-document collisions for one section: every key declared by two documents with
	 * different definitions rejects all documents declaring it.
	 */
	private static <T> void collectConflicts(
		Map<String, AuthzSchema> parsedByDocumentId,
		String kind,
		Function<AuthzSchema, Map<KeyView, T>> section,
		Identity<T> identity,
		List<Conflict> conflicts,
		Set<String> rejected
	) {
		// Keys are grouped by label in sorted order. Definitions are grouped by the equals of the
		// identity object, so identities must compare by value.
		Map<String, Map<Object, Set<String>>> documentIdsByDefinition = new TreeMap<>();
		for (Map.Entry<String, AuthzSchema> document : parsedByDocumentId.entrySet()) {
			Map<KeyView, T> declarations = section.apply(document.getValue());
			Set<String> declaredTypes = document.getValue().entityTypes().keySet();
			for (Map.Entry<KeyView, T> declaration : declarations.entrySet()) {
				Object definition = identity.of(declaration.getKey(), declaration.getValue(), declaredTypes);
				documentIdsByDefinition
					.computeIfAbsent(declaration.getKey().label(), key -> new LinkedHashMap<>())
					.computeIfAbsent(definition, ignored -> new TreeSet<>())
					.add(document.getKey());
			}
		}
		for (Map.Entry<String, Map<Object, Set<String>>> entry : documentIdsByDefinition.entrySet()) {
			// One distinct definition means every document declaring this key agrees, however many
			// there are. With two or more, every contributor is rejected, even those that agree
			// with each other: docs a and b declaring X as D1 and c as D2 rejects a, b and c.
			if (entry.getValue().size() < 2) {
				continue; // consistent reuse across documents: allowed
			}
			Set<String> contributors = new TreeSet<>();
			entry.getValue().values().forEach(contributors::addAll);
			conflicts.add(new Conflict(kind, entry.getKey(), List.copyOf(contributors)));
			rejected.addAll(contributors);
		}
	}

	/**
	 * A merge identity for an action: its applies-to types and context type resolved to canonical
	 * form against the action's namespace, plus its membership as declared. Applies-to fields are
	 * collected into {@link TreeSet}s, so they compare order-insensitively.
	 */
	private static Object actionIdentity(KeyView key, ActionSchema action, Set<String> declaredTypes) {
		String namespace = key.namespace();
		return Arrays.asList(
			resolveAll(action.appliesTo_principalTypes(), namespace, declaredTypes),
			resolveAll(action.appliesTo_resourceTypes(), namespace, declaredTypes),
			resolveRefs(action.contextType(), namespace, declaredTypes),
			action.memberOf()
		);
	}

	/** A merge identity for an entity type: its declaration with type references resolved to canonical form. */
	private static Object entityTypeIdentity(KeyView key, EntityTypeSchema entityType, Set<String> declaredTypes) {
		String namespace = key.namespace();
		return Arrays.asList(
			resolveAttributes(entityType.attributes(), namespace, declaredTypes),
			resolveAll(entityType.memberOfTypes(), namespace, declaredTypes),
			resolveRefs(entityType.tags(), namespace, declaredTypes),
			entityType.enumValues()
		);
	}

	/** Resolve every type name in a set into a {@link TreeSet} — equality over sets is order-insensitive. */
	private static Set<String> resolveAll(Set<String> typeNames, String namespace, Set<String> declaredTypes) {
		Set<String> resolved = new TreeSet<>();
		for (String typeName : typeNames) {
			resolved.add(resolveTypeName(typeName, namespace, declaredTypes));
		}
		return resolved;
	}

	/**
	 * Keep a declared type name as is; reduce a qualified name to its bare name when that is declared;
	 * otherwise qualify an unqualified name with the namespace, if any.
	 */
	private static String resolveTypeName(String typeName, String namespace, Set<String> declaredTypes) {
		// With declared {"User"} and namespace "App": "User" stays "User", "App::User" becomes
		// "User", and "Group" becomes "App::Group".
		if (declaredTypes.contains(typeName)) {
			return typeName;
		}
		if (typeName.contains("::")) {
			String bare = bareName(typeName);
			return declaredTypes.contains(bare) ? bare : typeName;
		}
		if (namespace.isEmpty()) {
			return typeName;
		}
		return namespace + "::" + typeName;
	}

	/** Resolve entity references nested in a schema type; other types (and {@code null}) are returned unchanged. */
	private static SchemaType resolveRefs(SchemaType type, String namespace, Set<String> declaredTypes) {
		// A null type fails every instanceof test and is returned as null.
		if (type instanceof SchemaType.EntityRefType ref) {
			return new SchemaType.EntityRefType(resolveTypeName(ref.entityTypeName(), namespace, declaredTypes));
		}
		if (type instanceof SchemaType.SetType set) {
			return new SchemaType.SetType(resolveRefs(set.elementType(), namespace, declaredTypes));
		}
		if (type instanceof SchemaType.RecordType record) {
			return resolveRefs(record, namespace, declaredTypes);
		}
		return type;
	}

	private static SchemaType.RecordType resolveRefs(SchemaType.RecordType record, String namespace, Set<String> declaredTypes) {
		return new SchemaType.RecordType(resolveAttributes(record.attributes(), namespace, declaredTypes), record.openAttributes());
	}

	private static Map<String, SchemaType.AttributeSchema> resolveAttributes(
		Map<String, SchemaType.AttributeSchema> attributes,
		String namespace,
		Set<String> declaredTypes
	) {
		// Sorted attribute names give the canonical form a fixed order.
		Map<String, SchemaType.AttributeSchema> resolved = new TreeMap<>();
		attributes.forEach((name, attribute) ->
			resolved.put(name, new SchemaType.AttributeSchema(resolveRefs(attribute.type(), namespace, declaredTypes), attribute.required()))
		);
		return resolved;
	}

	/**
	 * Report every bare name shared by several keys within a section, unless one of those keys is
	 * declared at the global scope.
	 */
	private static <T> void collectAmbiguities(
		String kind,
		Map<String, AuthzSchema> accepted,
		Function<AuthzSchema, Map<KeyView, T>> section,
		List<Ambiguity> ambiguities
	) {
		Map<String, Set<String>> documentIdsByLabel = new TreeMap<>();
		Map<String, KeyView> keysByLabel = new TreeMap<>();
		for (Map.Entry<String, AuthzSchema> document : accepted.entrySet()) {
			for (KeyView key : section.apply(document.getValue()).keySet()) {
				// A label declared by several documents counts once, so repeating one key never
				// creates an ambiguity.
				keysByLabel.put(key.label(), key);
				documentIdsByLabel.computeIfAbsent(key.label(), label -> new TreeSet<>()).add(document.getKey());
			}
		}
		Map<String, List<String>> labelsByBareName = new TreeMap<>();
		Set<String> declaredGlobally = new TreeSet<>();
		for (KeyView key : keysByLabel.values()) {
			labelsByBareName.computeIfAbsent(key.bareName(), name -> new ArrayList<>()).add(key.label());
			if (key.global()) {
				declaredGlobally.add(key.bareName());
			}
		}
		for (Map.Entry<String, List<String>> entry : labelsByBareName.entrySet()) {
			List<String> labels = entry.getValue();
			// "A::User" and "B::User" are ambiguous. A global "User" key in any accepted document
			// suppresses it.
			if (labels.size() > 1 && !declaredGlobally.contains(entry.getKey())) {
				Set<String> contributors = new TreeSet<>();
				labels.forEach(label -> contributors.addAll(documentIdsByLabel.get(label)));
				ambiguities.add(new Ambiguity(kind, entry.getKey(), List.copyOf(labels), List.copyOf(contributors)));
			}
		}
	}

	/** Canonical forms keep the key namespace: type-name references resolve against it, not schema-wide. */
	private static EntityTypeSchema canonical(String key, EntityTypeSchema entityType, Set<String> declaredTypes) {
		String namespace = AuthzSchema.extractNamespace(key);
		return new EntityTypeSchema(
			key,
			resolveAttributes(entityType.attributes(), namespace, declaredTypes),
			resolveAll(entityType.memberOfTypes(), namespace, declaredTypes),
			resolveRefs(entityType.tags(), namespace, declaredTypes),
			entityType.enumValues()
		);
	}

	/** Canonical forms keep the declaring namespace: type-name references resolve against it. */
	private static ActionSchema canonical(EntityUID key, ActionSchema action, Set<String> declaredTypes) {
		// The namespace is derived the same way as in actionIdentity, so the canonical form
		// matches what was compared.
		String namespace = actionKey(key).namespace();
		return new ActionSchema(
			key.id().value(),
			resolveAll(action.appliesTo_principalTypes(), namespace, declaredTypes),
			resolveAll(action.appliesTo_resourceTypes(), namespace, declaredTypes),
			resolveRefs(action.contextType(), namespace, declaredTypes),
			action.memberOf()
		);
	}

	/** Bare final-segment name of a possibly qualified key. */
	private static String bareName(String key) {
		// The last separator wins: "A::B::C" gives "C", and a key without "::" is returned whole.
		int separator = key.lastIndexOf("::");
		return separator < 0 ? key : key.substring(separator + "::".length());
	}
}
