package io.elbetix.authz.engine.schema;

import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.entity.EntityType;
import io.elbetix.authz.engine.entity.EntityUID;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Schema spanning one or more namespaces. Every component is an unmodifiable copy. A null
 * component becomes an empty collection, except namespaces, which becomes the single global
 * namespace "".
 */
public record AuthzSchema(
    Set<String> namespaces,
    Map<String, EntityTypeSchema> entityTypes,
    Map<EntityUID, ActionSchema> actions,
    Map<String, SchemaType> commonTypes
) {

  /** Deepest chain of nested action groups the schema accepts. */
  private static final int MAX_ACTION_GROUP_DEPTH = 256;

  /**
   * Largest action-group hierarchy, counted in the (action, group) pairs a full
   * expansion would produce.
   */
  private static final long MAX_ACTION_GROUP_PAIRS = 1_000_000;

  /** Entries named in a rejection message before the rest become a count. */
  private static final int LISTED = 10;

  /**
   * Single-namespace convenience constructor using the compact form with per-entity-type attributes
   * and actions. Common types default to an empty map.
   *
   * @param namespace the namespace, or "" for the global namespace
   * @param entityTypes the entity type schemas, keyed by short name
   * @param actions the action schemas, keyed by entity UID
   */
  public AuthzSchema(
      String namespace,
      Map<String, EntityTypeSchema> entityTypes,
      Map<EntityUID, ActionSchema> actions
  ) {
    // A null namespace is read as the global namespace "".
    this(Set.of(namespace != null ? namespace : ""), entityTypes, actions, Map.of());
  }

  /**
   * Single-namespace convenience constructor for maps with common types.
   *
   * @param namespace the namespace, or "" for the global namespace
   * @param entityTypes the entity type schemas, keyed by short name
   * @param actions the action schemas, keyed by entity UID
   * @param commonTypes the common type definitions, keyed by short name
   */
  public AuthzSchema(
      String namespace,
      Map<String,
          EntityTypeSchema> entityTypes,
      Map<EntityUID, ActionSchema> actions,
      Map<String, SchemaType> commonTypes
  ) {
    this(Set.of(namespace != null ? namespace : ""), entityTypes, actions, commonTypes);
  }

  public AuthzSchema {
    // Sorting makes iteration, and with it lookup precedence, alphabetical by namespace, with ""
    // first when present. An empty set stays empty. A null element makes TreeSet throw
    // NullPointerException.
    namespaces =
        namespaces != null
            ? Collections.unmodifiableSortedSet(new TreeSet<>(namespaces))
            : Collections.unmodifiableSortedSet(new TreeSet<>(Set.of("")));
    // Map.copyOf throws NullPointerException on a null key or value.
    entityTypes = entityTypes != null ? Map.copyOf(entityTypes) : Map.of();
    actions = actions != null ? Map.copyOf(actions) : Map.of();
    commonTypes = commonTypes != null ? Map.copyOf(commonTypes) : Map.of();
  }

  /**
   * Returns the first namespace, or "" for the global namespace. Provided for compatibility with
   * callers that only work with a single namespace.
   *
   * @return the first namespace
   */
  public String namespace() {
    // The set is sorted, so this is the alphabetically smallest namespace. That is "" whenever the
    // global namespace is present, and "" for an empty set as well.
    return namespaces.stream().findFirst().orElse("");
  }

  /**
   * Look up an entity type schema by short name, qualified name, or namespace-prefixed FQN.
   *
   * @param name the entity type name to look up
   * @return the schema, or null if not found
   */
  public EntityTypeSchema getEntityType(String name) {
    // An exact key wins over any namespace rewrite. The name must not be null, since get(null) on
    // a Map.copyOf map throws NullPointerException.
    EntityTypeSchema schema = entityTypes.get(name);
    if (schema != null) return schema;
    for (String ns : namespaces) {
      // The global namespace has no prefix to strip or add.
      if (ns.isEmpty()) continue;
      // Qualified name: try short name within namespace
      if (name.startsWith(ns + "::")) {
        // For namespace "Ns", "Ns::User" is retried as "User".
        schema = entityTypes.get(name.substring(ns.length() + 2));
        if (schema != null) return schema;
      }
      // Short name: try as namespace-prefixed FQN
      schema = entityTypes.get(ns + "::" + name);
      if (schema != null) return schema;
    }
    return null;
  }

  /**
   * Look up a common type definition by short name, qualified name, or namespace-prefixed FQN.
   *
   * @param name the common type name
   * @return the type, or null if not found
   */
  public SchemaType getCommonType(String name) {
    // Same resolution order as getEntityType: the exact key first, then for each namespace the
    // stripped name and then the prefixed name.
    SchemaType type = commonTypes.get(name);
    if (type != null) return type;
    for (String ns : namespaces) {
      if (ns.isEmpty()) continue;
      if (name.startsWith(ns + "::")) {
        type = commonTypes.get(name.substring(ns.length() + 2));
        if (type != null) return type;
      }
      type = commonTypes.get(ns + "::" + name);
      if (type != null) return type;
    }
    return null;
  }

  /**
   * Look up an action by string name. Handles qualified names like {@code
   * Namespace::Action::"GET /path"} and short names like {@code "GET /path"}.
   *
   * @param name the action name string
   * @return the action schema, or null if not found
   */
  public ActionSchema getAction(String name) {
    // Direct lookup by full EUID.
    ActionSchema schema = actions.get(new EntityUID("Action", name));
    if (schema != null) return schema;
    // Namespace-qualified: try stripping namespace prefix
    for (String ns : namespaces) {
      if (ns.isEmpty()) continue;
      String prefix = ns + "::";
      if (name.startsWith(prefix)) {
        String shortName = name.substring(prefix.length());
        // For namespace "Grant", "Grant::view" is looked up as the UID with type "Grant::Action"
        // and id "view".
        schema = actions.get(new EntityUID(actionType(ns), shortName));
        if (schema != null) return schema;
      }
      // Short name in this namespace
      schema = actions.get(new EntityUID(actionType(ns), name));
      if (schema != null) return schema;
    }
    // Cedar id syntax: `Action::"name"` (global) or `NS::Action::"name"`
    if (name.endsWith("\"") && name.contains("::\"")) {
      try {
        return actions.get(EntityUID.parse(name));
      } catch (RuntimeException ignored) {
        // Not a parsable UID: treated as a miss.
      }
    }
    return null;
  }

  /**
   * Materialize every declared action as a synthetic {@link Entity} carrying
   * only its {@code memberOf} parents and empty attribute and tag maps, keyed by
   * the action's {@link EntityUID}.
   */
  public List<Entity> synthesizedActionEntities() {
    // Order follows the map's iteration order, which Map.copyOf leaves unspecified.
    if (actions.isEmpty()) return List.of();
    List<Entity> synth = new ArrayList<>(actions.size());
    for (Map.Entry<EntityUID, ActionSchema> entry : actions.entrySet()) {
      synth.add(new Entity(entry.getKey(), Map.of(), entry.getValue().memberOf(), Map.of()));
    }
    return synth;
  }

  // True when a type is an action type: the global `Action`, or a namespaced
  // `Ns::Action`, matched on the type name.
  private static boolean isActionType(EntityType type) {
    // The "::" in the suffix keeps a type named, for example, "MyAction" from counting as an
    // action type.
    return type.name().equals("Action") || type.name().endsWith("::Action");
  }

  // Action type for `namespace`: `Ns::Action` under one, else the global `Action`.
  static String actionType(String namespace) {
    return namespace.isEmpty() ? "Action" : namespace + "::Action";
  }

  /**
   * Reject an invalid action hierarchy:
   *
   * <ul>
   *   <li>an action keyed by a type that is not an action type;</li>
   *   <li>an action group that is not itself declared as an action;</li>
   *   <li>action groups that form a cycle;</li>
   *   <li>groups nested deeper than {@value #MAX_ACTION_GROUP_DEPTH} levels;</li>
   *   <li>a hierarchy expanding to more than {@value #MAX_ACTION_GROUP_PAIRS}
   *       (action, group) pairs.</li>
   * </ul>
   *
   * @throws IllegalArgumentException naming the offending actions or groups
   */
  void validateActionGroups() {
    // Keys are the action UIDs, so each action appears once.
    Map<EntityUID, Entity> declared = new HashMap<>();
    Set<String> foreignTypes = new TreeSet<>();
    for (Entity action : synthesizedActionEntities()) {
      if (isActionType(action.uid().type())) {
        declared.put(action.uid(), action);
      } else {
        // A sorted set gives the message a stable order of offenders.
        foreignTypes.add(action.uid().toString());
      }
    }
    if (!foreignTypes.isEmpty()) {
      throw new IllegalArgumentException(
        "action(s) keyed as an entity of another type: " + listed(foreignTypes)
      );
    }

    // Every group an action names must itself be a declared action.
    Set<String> undeclared = new TreeSet<>();
    // This check must run before the walk, which reads declared.get(group).parents() and would
    // throw NullPointerException on an undeclared group.
    for (Entity action : declared.values()) {
      for (EntityUID group : action.parents()) {
        if (!declared.containsKey(group)) {
          undeclared.add(group.toString());
        }
      }
    }
    if (!undeclared.isEmpty()) {
      throw new IllegalArgumentException(
        "action group(s) not declared as actions in the schema: " + listed(undeclared)
      );
    }

    // One iterative depth-first walk finds a cycle, the depth and an estimate
    // of the expansion size; it never recurses, so no chain length can
    // overflow the stack.
    Hierarchy hierarchy = walk(declared);
    // Checked first because the walk returns as soon as it meets a cycle, leaving depth and pairs
    // only partly counted.
    if (!hierarchy.cycle().isEmpty()) {
      Set<String> members = new TreeSet<>();
      for (EntityUID uid : hierarchy.cycle()) {
        members.add(uid.toString());
      }
      throw new IllegalArgumentException("action groups form a cycle through: " + listed(members));
    }
    // Depth counts edges. A straight chain of 257 actions nests 256 levels and passes; a chain of
    // 258 fails.
    if (hierarchy.depth() > MAX_ACTION_GROUP_DEPTH) {
      throw new IllegalArgumentException("action groups nest "
        + hierarchy.depth()
        + " levels deep, more than the limit of "
        + MAX_ACTION_GROUP_DEPTH
      );
    }
    // The walk's estimate can overcount shared groups, so only when it passes
    // the bound is the exact closure size computed.
    if (hierarchy.pairs() > MAX_ACTION_GROUP_PAIRS
        && closurePairs(declared, hierarchy.groupsFirst()) > MAX_ACTION_GROUP_PAIRS) {
      throw new IllegalArgumentException("action groups expand to more than "
        + MAX_ACTION_GROUP_PAIRS
        + " action and group pairs"
      );
    }
  }

  // Outcome of the depth-first walk: the actions on the cycle found (empty
  // when there is none), the deepest chain of groups, the estimated sum of
  // groups each action reaches, and the actions in the order they were
  // finished, so every action comes after all of its groups.
  private record Hierarchy(List<EntityUID> cycle, int depth, long pairs,
      List<EntityUID> groupsFirst) {
  }

  // Exact number of (action, group) pairs in the transitive closure, built in
  // `groupsFirst` order so each group's ancestor set is complete before it is
  // used; stops counting once the bound is passed.
  private static long closurePairs(Map<EntityUID, Entity> declared, List<EntityUID> groupsFirst) {
    // Every group precedes its members in groupsFirst, and the walk found no cycle, so
    // ancestors.get(group) is never null here. Example: A in B and B in C gives C {}, B {C}, A {B,
    // C}, so 3 pairs.
    Map<EntityUID, Set<EntityUID>> ancestors = new HashMap<>();
    long pairs = 0;
    for (EntityUID uid : groupsFirst) {
      Set<EntityUID> reached = new HashSet<>();
      for (EntityUID group : declared.get(uid).parents()) {
        reached.add(group);
        reached.addAll(ancestors.get(group));
      }
      ancestors.put(uid, reached);
      pairs += reached.size();
      // Returning early bounds the work once the count is known to exceed the limit.
      if (pairs > MAX_ACTION_GROUP_PAIRS) {
        return pairs;
      }
    }
    return pairs;
  }

  private static Hierarchy walk(Map<EntityUID, Entity> declared) {
    // A UID present in depth is finished: its depth and reach are final and it is never walked
    // again.
    Map<EntityUID, Integer> depth = new HashMap<>();
    Map<EntityUID, Long> reach = new HashMap<>();
    Set<EntityUID> onPath = new HashSet<>();
    List<EntityUID> groupsFirst = new ArrayList<>(declared.size());
    int deepest = 0;
    long pairs = 0;
    for (EntityUID start : declared.keySet()) {
      if (depth.containsKey(start)) {
        continue;
      }
      // path and pending move in lockstep. The top iterator yields the remaining groups of the
      // action on top of path.
      Deque<EntityUID> path = new ArrayDeque<>();
      Deque<Iterator<EntityUID>> pending = new ArrayDeque<>();
      path.push(start);
      onPath.add(start);
      pending.push(declared.get(start).parents().iterator());
      while (!path.isEmpty()) {
        Iterator<EntityUID> groups = pending.peek();
        if (!groups.hasNext()) {
          // Every parent is settled: the depth is one past the deepest parent
          // and the reach is the parents' reach plus one for each parent, so a
          // group shared between paths is counted once per path.
          EntityUID finished = path.pop();
          pending.pop();
          onPath.remove(finished);
          int level = 0;
          long reached = 0;
          for (EntityUID group : declared.get(finished).parents()) {
            // Every parent is in depth by now, because it was either finished earlier or pushed
            // and finished before this iterator ran out. These gets never return null.
            level = Math.max(level, depth.get(group) + 1);
            // Example: A in B and C, both in D. D reaches 0 and B and C reach 1 each, so A gets (1
            // + 1) + (1 + 1) = 4, although it reaches only 3 groups.
            reached += reach.get(group) + 1;
          }
          // No action reaches more than all the other actions.
          reached = Math.min(reached, declared.size() - 1);
          depth.put(finished, level);
          reach.put(finished, reached);
          groupsFirst.add(finished);
          deepest = Math.max(deepest, level);
          pairs += reached;
          continue;
        }
        EntityUID group = groups.next();
        // An action that names itself as a group is caught here too, giving a one-member cycle.
        if (onPath.contains(group)) {
          // Back onto the current path: collect the path up to the repeated
          // group as the cycle.
          List<EntityUID> members = new ArrayList<>();
          // Iteration starts from the most recent push, so members run from the current action
          // back to the repeated group.
          for (EntityUID uid : path) {
            members.add(uid);
            if (uid.equals(group)) {
              break;
            }
          }
          return new Hierarchy(members, deepest, pairs, groupsFirst);
        }
        // A finished group is not re-entered, which keeps the walk to one visit per action.
        if (!depth.containsKey(group)) {
          path.push(group);
          onPath.add(group);
          pending.push(declared.get(group).parents().iterator());
        }
      }
    }
    return new Hierarchy(List.of(), deepest, pairs, groupsFirst);
  }

  // Joins the first few entries of a sorted set and counts the rest.
  private static String listed(Set<String> sorted) {
    // With 12 entries this shows the first 10 and appends " and 2 more".
    String shown = sorted.stream().limit(LISTED).collect(Collectors.joining(", "));
    return sorted.size() > LISTED ? shown + " and " + (sorted.size() - LISTED) + " more" : shown;
  }

  static String extractNamespace(String qualifiedKey) {
    // The last separator splits, so "A::B::User" yields "A::B". A key without "::" belongs to the
    // global namespace "".
    int sep = qualifiedKey.lastIndexOf("::");
    if (sep < 0) return "";
    return qualifiedKey.substring(0, sep);
  }

  /**
   * Resolved Action entity type for the given action name. An action stored under the global
   * {@code Action} type resolves to {@code Action}; a namespaced action resolves to
   * {@code <Ns>::Action} using its declaring namespace.
   *
   * <p>Examples (given schema declared under namespace {@code "Grant"}):
   *
   * <ul>
   *   <li>{@code findActionType("view")} &rarr; {@code "Action"} (recorded under the global type)
   *   <li>{@code findActionType("Grant::view")} &rarr; {@code "Grant::Action"} (recorded under
   *       the namespaced type)
   * </ul>
   *
   * @param actionName the action name, short or fully namespace-qualified
   * @return Optional containing the resolved Action type, or empty if not found
   */
  public Optional<String> findActionType(String actionName) {
    // Null or empty names resolve to nothing.
    if (actionName == null || actionName.isEmpty()) return Optional.empty();
    // Try exact short name first
    if (actions.containsKey(new EntityUID("Action", actionName))) {
      return Optional.of("Action");
    }
    // A qualified name resolves to the longest matching namespace prefix
    // under which its short name is declared.
    String qualifying = null;
    for (String ns : namespaces) {
      if (ns.isEmpty()) continue;
      String prefix = ns + "::";
      // With namespaces "A" and "A::B" and name "A::B::view", both can match: "B::view" under
      // "A::Action" and "view" under "A::B::Action". The longer namespace wins.
      if (actionName.startsWith(prefix)
        && actions.containsKey(new EntityUID(actionType(ns), actionName.substring(prefix.length())))
        && (qualifying == null || ns.length() > qualifying.length())) {
        qualifying = ns;
      }
    }
    if (qualifying != null) {
      return Optional.of(actionType(qualifying));
    }
    // Short name in declared namespaces
    for (String ns : namespaces) {
      if (ns.isEmpty()) continue;
      if (actions.containsKey(new EntityUID(actionType(ns), actionName))) {
        return Optional.of(actionType(ns));
      }
    }
    return Optional.empty();
  }

  /**
   * Resolve the Action entity type for the given action name, returning "Action" if the schema is
   * null or the action is not found in it.
   *
   * @param schema the schema to resolve from (may be null)
   * @param actionName the action name or namespace-qualified name
   * @return the Action entity type string (never null)
   */
  public static String resolveActionType(AuthzSchema schema, String actionName) {
    // Unknown names and a null schema both fall back to the global type, so callers cannot tell a
    // miss from a global action.
    if (schema == null) return "Action";
    return schema.findActionType(actionName).orElse("Action");
  }
}
