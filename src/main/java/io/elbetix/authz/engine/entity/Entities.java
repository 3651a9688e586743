package io.elbetix.authz.engine.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of zero or more entities, indexed by {@link EntityUID}.
 *
 * <p>Transitive hierarchy closure is computed once at build time via
 * {@link TransitiveClosure#compute} and stored in each entity's derived-ancestor field;
 * {@link Entity#isDescendantOf(EntityUID)} delegates there for O(1) lookup.
 * The set is immutable after construction.
 *
 * <p>Use {@link #empty()} for an empty set (no cycle check), {@link #create(Collection)}
 * for bulk construction, or {@link #builder(int)} when entities arrive incrementally.
 */
public final class Entities {

    /** Entities indexed by UID. */
    private final Map<EntityUID, Entity> entities;

    // ---- Factory methods ----

    private Entities(Map<EntityUID, Entity> entities) {
        this.entities = entities;
    }

    /**
     * Creates an {@link Entities} from a collection of entities, computing the
     * transitive hierarchy closure.
     *
     * @param entityList the entities to include
     * @return an entity store with the transitive closure already computed
     * @throws IllegalArgumentException if two entities share a UID
     */
    public static Entities create(Collection<Entity> entityList) {
        // Going through the builder means a duplicate UID throws and the closure and cycle check
        // run exactly as for incremental building.
        Builder builder = new Builder(entityList.size());

        for (Entity e : entityList) {
            builder.add(e);
        }
        return builder.build();
    }

    /**
     * Returns an empty {@link Entities} that contains no entities.
     *
     * @return an empty entity store
     */
    public static Entities empty() {
        // No entities means no cycles; skip the check.
        return new Entities(Map.of());
    }

    /**
     * Returns a {@link Builder} that pre-allocates capacity for {@code expectedSize} entities.
     *
     * @param expectedSize hint for initial map capacity
     * @return a new builder
     */
    public static Builder builder(int expectedSize) {
        return new Builder(expectedSize);
    }

    // ---- Builder ----

    /**
     * Builder for constructing an {@link Entities} collection incrementally.
     */
    public static final class Builder {
        private final Map<EntityUID, Entity> map;
        private boolean built;

        private Builder(int expectedSize) {
            // A zero or negative hint falls back to the default capacity; HashMap throws on a
            // negative initial capacity.
            this.map = expectedSize > 0 ? new HashMap<>(expectedSize) : new HashMap<>();
        }

        /**
         * Adds an entity to the store being built.
         *
         * @param e the entity to add
         * @return this builder (for chaining)
         * @throws IllegalArgumentException if the entity's UID is already present
         */
        public Builder add(Entity e) {
            // The built Entities wraps this same map without copying it, so adding after build
            // would change a published store.
            if (built) {
                throw new IllegalStateException("Builder already built");
            }
            // putIfAbsent is a single hash lookup; returns non-null if key already exists.
            if (map.putIfAbsent(e.uid(), e) != null) {
                throw new IllegalArgumentException("Duplicate entity UID: " + e.uid());
            }
            return this;
        }

        /**
         * Returns the number of entities added to this builder so far.
         *
         * @return current entity count
         */
        public int size() {
            return map.size();
        }

        /**
         * Builds the final {@link Entities} and freezes it; the builder must not be used again.
         */
        public Entities build() {
            if (built) {
                throw new IllegalStateException("Builder already built");
            }
            // The flag is set before the closure runs, so if compute throws on a cycle the builder
            // still cannot be reused.
            built = true;
            // Ancestor sets are written into the very Entity objects that were added, not into
            // copies of them.
            TransitiveClosure.compute(map, true);
            // The map is wrapped rather than copied; the built flag is what stops it changing
            // afterwards.
            return new Entities(Collections.unmodifiableMap(map));
        }
    }

    /**
     * Returns the entity with the given UID, or {@code null} if not present.
     *
     * @param uid the entity identifier to look up
     * @return the matching entity, or {@code null}
     */
    public Entity get(EntityUID uid) {
        return entities.get(uid);
    }

    /**
     * Returns {@code true} if this store contains the given entity UID.
     *
     * @param uid the entity identifier to check
     * @return {@code true} if the entity is present
     */
    public boolean contains(EntityUID uid) {
        return entities.containsKey(uid);
    }

    /**
     * Returns the number of entities in this store.
     *
     * @return the entity count
     */
    public int size() {
        return entities.size();
    }

    /**
     * Returns all entities as an unmodifiable collection.
     *
     * @return all entities in this store
     */
    public Collection<Entity> all() {
        // A view of an unmodifiable map, so entities cannot be removed through it.
        return entities.values();
    }

}
