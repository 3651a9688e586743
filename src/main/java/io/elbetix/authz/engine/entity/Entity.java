package io.elbetix.authz.engine.entity;

import io.elbetix.authz.engine.value.Value;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An entity with typed attributes, tags, direct parents and a set of indirect ancestors.
 *
 * <p>Direct parents ({@code in} relations) are stored in {@code parents}.
 * Indirect ancestors (parents of parents, etc.) are stored in {@code ancestors}.
 * {@code ancestors} is populated by {@link TransitiveClosure#compute(Map, boolean)}
 * during {@link Entities} construction — the mutating method is package-private.
 *
 * <p><b>Mutability contract:</b> the copy constructor intentionally shares the {@code attrs}
 * and {@code tags} map references between the original and the copy. This is safe because
 * those maps are unmodifiable and never mutated in place. Any future feature that requires
 * in-place attribute mutation must copy the affected map before modifying it.
 */
public final class Entity {

    /** The entity's identifier. */
    private final EntityUID uid;
    /** Typed attribute map. */
    private final Map<String, Value> attrs;
    /** Direct parents ({@code entity in p} for each p). */
    private final Set<EntityUID> parents;
    /** Indirect ancestors: parents of parents, etc. Populated by Entities construction. */
    private volatile Set<EntityUID> ancestors;
    /** Evaluation-time tag map. */
    private final Map<String, Value> tags;

    /**
     * Creates an entity with attributes and direct parents, starting with no non-parent ancestors.
     */
    public Entity(EntityUID uid, Map<String, Value> attrs, Set<EntityUID> parents, Map<String, Value> tags) {
        this.uid = uid;
        // Copied into a TreeMap, so attributes iterate in name order and later changes to the
        // caller's map are not seen; a null map or null key throws.
        this.attrs = Collections.unmodifiableMap(new TreeMap<>(attrs));
        // Copied so the caller cannot alter the hierarchy later; a null set throws.
        this.parents = Collections.unmodifiableSet(new HashSet<>(parents));
        // Until the closure backfills this, isDescendantOf sees direct parents only.
        this.ancestors = Set.of();
        // Unlike attrs and parents, a null tag map is accepted and becomes empty.
        this.tags = tags != null ? Collections.unmodifiableMap(new TreeMap<>(tags)) : Map.of();
    }

    public Entity(EntityUID uid, Map<String, Value> attrs, Set<EntityUID> parents) {
        this(uid, attrs, parents, Map.of());
    }

    private Entity(Entity source) {
        this.uid = source.uid;
        this.attrs = source.attrs;
        this.parents = source.parents;
        // A copy sees only direct parents until it goes through another Entities build.
        this.ancestors = Set.of(); // will be set by Entities
        this.tags = source.tags;
    }

    /**
     * Returns a safe copy of the entity with empty non-parent ancestors.
     *
     * <p>Deliberately shares the {@code attrs} and {@code tags} map references with
     * the original — see the class-level mutability contract.
     *
     * @return a fresh copy with empty ancestor set
     */
    public Entity copy() {
        return new Entity(this);
    }

    /**
     * Returns the entity's unique identifier.
     *
     * @return this entity's EntityUID
     */
    public EntityUID uid() {
        return uid;
    }

    /**
     * Returns the entity's attribute map.
     *
     * @return unmodifiable map of attribute names to values
     */
    public Map<String, Value> attrs() {
        return attrs;
    }

    /**
     * Returns all tags defined on this entity.
     *
     * @return unmodifiable map of tag names to values
     */
    public Map<String, Value> tags() {
        return tags;
    }

    /**
     * Returns the value of the named attribute, or {@code null} if absent.
     *
     * @param attr the attribute name to look up
     * @return the attribute value, or {@code null}
     */
    public Value get(String attr) {
        return attrs.get(attr);
    }

    /**
     * Returns {@code true} if this entity has the named attribute.
     *
     * @param attr the attribute name to test
     * @return {@code true} if the attribute exists
     */
    public boolean hasAttr(String attr) {
        return attrs.containsKey(attr);
    }

    /**
     * Returns the names of all attributes defined on this entity.
     *
     * @return set of attribute names
     */
    public Set<String> attrNames() {
        return attrs.keySet();
    }

    /**
     * Returns the number of attributes defined on this entity.
     *
     * @return attribute count
     */
    public int attrCount() {
        return attrs.size();
    }

    /**
     * Returns the direct parents of this entity (the {@code in} relations).
     *
     * @return unmodifiable set of direct parent UIDs
     */
    public Set<EntityUID> parents() {
        return parents;
    }

    /**
     * Returns {@code true} if {@code ancestor} is a direct parent or a non-parent ancestor
     * of this entity.
     *
     * @param ancestor the UID to test against ancestors
     * @return {@code true} if ancestor is in this entity's hierarchy
     */
    public boolean isDescendantOf(EntityUID ancestor) {
        // The closure keeps ancestors disjoint from parents, so both sets are checked. Example:
        // with A in B and B in C, A has parents {B} and ancestors {C}.
        return parents.contains(ancestor) || ancestors.contains(ancestor);
    }

    /**
     * Backfills non-parent ancestors.
     *
     * <p>Called while an {@link Entities} collection is being built.
     *
     * @param ancestors the computed non-parent ancestor set
     */
    void setAncestors(Set<EntityUID> ancestors) {
        // Stored as its own unmodifiable copy; the volatile write makes the new set visible to
        // other threads that read the field afterwards.
        this.ancestors = Collections.unmodifiableSet(new HashSet<>(ancestors));
    }

    /**
     * Returns the value of the named tag, or {@code null} if absent.
     *
     * @param tag the tag name to look up
     * @return the tag value, or {@code null}
     */
    public Value getTag(String tag) {
        return tags.get(tag);
    }

    /**
     * Returns {@code true} if this entity has the named tag.
     *
     * @param tag the tag name to test
     * @return {@code true} if the tag exists
     */
    public boolean hasTag(String tag) {
        return tags.containsKey(tag);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by UID alone, matching how Entities keys its map; attributes, parents and
        // tags are ignored.
        return o instanceof Entity e && this.uid.equals(e.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return uid.toString();
    }

}
