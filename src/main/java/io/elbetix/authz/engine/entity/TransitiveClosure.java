package io.elbetix.authz.engine.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the transitive closure of the entity hierarchy.
 *
 * <p>Accepts a {@code Map<EntityUID, Entity>} built from the entity collection.
 * For each entity in the map, its parent chain is traversed by a memoized recursive DFS
 * and the ancestors that are not direct parents are stored via {@link Entity#setAncestors(Set)}.
 *
 * <p>When {@code enforceDag} is {@code true}, the hierarchy is checked for cycles using
 * Tarjan's strongly-connected-components algorithm.
 * A cycle causes {@link IllegalStateException}.
 */
public final class TransitiveClosure {

    private TransitiveClosure() {}

    /**
     * Computes the transitive closure and back-fills each entity's ancestor set.
     *
     * @param entities  entity map to process; entities are mutated in-place (ancestor sets)
     * @param enforceDag when {@code true}, throws {@link IllegalStateException} on a cycle
     */
    public static void compute(Map<EntityUID, Entity> entities, boolean enforceDag) {
        // Cycle check first
        if (enforceDag) {
            // The check runs before any ancestor set is written, so a rejected hierarchy leaves
            // every entity as it was.
            List<EntityUID> cycles = findCycles(entities);
            if (!cycles.isEmpty()) {
                // Only the first cycle member found is named, although findCycles gathers all of
                // them.
                throw new IllegalStateException("Cycle detected in entity hierarchy at: " + cycles.get(0));
            }
        }

        // Ancestor sets per UID, memoized across entities
        Map<EntityUID, Set<EntityUID>> allAncestors = new HashMap<>();

        for (EntityUID uid : entities.keySet()) {
            // A UID already resolved as an ancestor of an earlier entity reuses its memoized set.
            if (!allAncestors.containsKey(uid)) {
                Set<EntityUID> visited = new HashSet<>();
                collectAncestors(uid, entities, allAncestors, visited);
            }
        }

        // A cycle, let through when enforceDag is false, is cut short by the guard in
        // collectAncestors, so its members memoize partial sets. Widening every set by the sets of
        // its ancestors until nothing changes completes them.
        boolean widened = !enforceDag && !findCycles(entities).isEmpty();
        while (widened) {
            widened = false;
            for (Map.Entry<EntityUID, Set<EntityUID>> entry : allAncestors.entrySet()) {
                Set<EntityUID> wider = new HashSet<>(entry.getValue());
                entry.getValue().forEach(ancestor -> wider.addAll(allAncestors.getOrDefault(ancestor, Set.of())));
                if (wider.size() > entry.getValue().size()) {
                    entry.setValue(wider);
                    widened = true;
                }
            }
        }

        for (Map.Entry<EntityUID, Entity> entry : entities.entrySet()) {
            Set<EntityUID> ancestors = allAncestors.getOrDefault(entry.getKey(), Set.of());
            Set<EntityUID> indirectOnly = new HashSet<>(ancestors);
            // Direct parents are removed so the stored set holds only indirect ancestors. Example:
            // A in B and B in C gives {B, C}, stored as {C}.
            indirectOnly.removeAll(entry.getValue().parents());
            entry.getValue().setAncestors(indirectOnly);
        }
    }

    /**
     * Finds all UIDs that participate in a cycle (SCC size > 1) or that reference themselves
     * as a parent, using Tarjan's algorithm. Returns an empty list when the hierarchy is acyclic.
     *
     * <p>Parents that are not present in the map are ignored.
     *
     * @param entities entity map to check
     * @return empty list if acyclic; list of cycle participants otherwise
     */
    public static List<EntityUID> findCycles(Map<EntityUID, Entity> entities) {
        Tarjan tarjan = new Tarjan(entities);
        for (EntityUID uid : entities.keySet()) {
            if (!tarjan.index.containsKey(uid)) {
                tarjan.strongConnect(uid);
            }
        }
        // Null means nothing was marked; the copy keeps the order in which cycles were found.
        return tarjan.inCycle == null ? List.of() : new ArrayList<>(tarjan.inCycle);
    }

    private static Set<EntityUID> collectAncestors(
        EntityUID uid,
        Map<EntityUID, Entity> entities,
        Map<EntityUID, Set<EntityUID>> allAncestors,
        Set<EntityUID> visiting
    ) {
        if (allAncestors.containsKey(uid)) {
            return allAncestors.get(uid);
        }

        // Cycle guard: reached only when enforceDag is false; compute completes what it cuts short.
        if (!visiting.add(uid)) {
            return Set.of();
        }

        Entity entity = entities.get(uid);
        // A parent UID missing from the map still counts as its child's ancestor but adds no
        // ancestors of its own.
        if (entity == null) {
            allAncestors.put(uid, Set.of());
            visiting.remove(uid);
            return Set.of();
        }

        Set<EntityUID> result = new HashSet<>();
        for (EntityUID parent : entity.parents()) {
            result.add(parent);
            // Recursively collect parent's ancestors
            result.addAll(collectAncestors(parent, entities, allAncestors, visiting));
        }

        allAncestors.put(uid, Collections.unmodifiableSet(result));
        // Leaving the path lets a diamond, two parents sharing one ancestor, reach that ancestor
        // again without tripping the guard.
        visiting.remove(uid);
        return result;
    }

    /**
     * Recursive Tarjan strongly-connected-components implementation.
     *
     * <p>Operates on the {@code Map<EntityUID, Entity>} representation.
     * Detects cycles as (a) SCC size > 1 or (b) a node that is its own parent.
     */
    private static final class Tarjan {

        private final Map<EntityUID, Entity> entities;
        private final Map<EntityUID, Integer> index = new HashMap<>();
        private final Map<EntityUID, Integer> lowLink = new HashMap<>();
        private final Deque<EntityUID> stack = new ArrayDeque<>();
        private final Set<EntityUID> onStack = new HashSet<>();
        private Set<EntityUID> inCycle;
        private int counter = 0;

        Tarjan(Map<EntityUID, Entity> entities) {
            this.entities = entities;
        }

        /** Recursive Tarjan DFS from root {@code v}. */
        void strongConnect(EntityUID v) {
            index.put(v, counter);
            lowLink.put(v, counter);
            counter++;
            stack.push(v);
            onStack.add(v);

            Entity entity = entities.get(v);
            if (entity != null) {
                for (EntityUID w : entity.parents()) {
                    // Edges to UIDs outside the map are skipped, so a missing parent is never part
                    // of a cycle.
                    if (!entities.containsKey(w)) {
                        continue;
                    }

                    if (!index.containsKey(w)) {
                        // Recurse into an unvisited parent
                        strongConnect(w);
                        // The parent may reach a node higher on the stack; carrying its low-link
                        // up keeps both in one SCC.
                        lowLink.put(v, Math.min(lowLink.get(v), lowLink.get(w)));
                    } else if (onStack.contains(w)) {
                        // A parent still on the stack belongs to the current SCC, so its discovery
                        // index bounds the low-link.
                        lowLink.put(v, Math.min(lowLink.get(v), index.get(w)));
                    }
                }
            }

            // Root of an SCC
            if (lowLink.get(v).equals(index.get(v))) {
                List<EntityUID> scc = new ArrayList<>();
                EntityUID w;
                do {
                    w = stack.pop();
                    onStack.remove(w);
                    scc.add(w);
                } while (!w.equals(v));

                if (scc.size() > 1) {
                    markCyclic(scc);
                } else {
                    // A single-node SCC is a cycle only when the entity lists itself as a parent,
                    // e.g. A in A.
                    EntityUID only = scc.get(0);
                    Entity oe = entities.get(only);
                    if (oe != null && oe.parents().contains(only)) {
                        markCyclic(List.of(only));
                    }
                }
            }
        }

        private void markCyclic(Collection<EntityUID> members) {
            if (inCycle == null) {
                inCycle = new LinkedHashSet<>();
            }
            inCycle.addAll(members);
        }
    }
}
