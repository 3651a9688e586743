package io.elbetix.authz.engine.api;

import io.elbetix.authz.engine.value.RestrictedExpression;
import io.elbetix.authz.engine.value.Value;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Context is the third leg of an authorization {@link Request}: the ad-hoc values a
 * caller passes alongside the principal, action, and resource.
 *
 * <ul>
 *   <li>{@link #empty()} is a single shared, immutable instance — no allocation.
 *   <li>{@link #toValue()} caches its result on first call, so the record value is
 *       not re-built on every call.
 * </ul>
 *
 * <p>Construct from raw {@link RestrictedExpression} pairs via {@link #fromPairs(Map)},
 * or from {@link Value}s via {@link #fromValues(Map)}.
 */
public final class Context {

    /**
     * Single immutable empty Context — returned by {@link #empty()} so callers that
     * don't supply context values pay zero allocation per request.
     */
    private static final Context EMPTY = new Context(Map.of());

    private final Map<String, RestrictedExpression> entries;
    /**
     * Volatile so a value built by one thread is fully visible to others reading the cache.
     */
    private volatile Value cachedValue;

    private Context(Map<String, RestrictedExpression> entries) {
        // Copied into a TreeMap so keys are sorted and later changes to the caller's map are not
        // seen; a null map or null key throws.
        this.entries = Collections.unmodifiableMap(new TreeMap<>(entries));
    }

    /** Returns the shared empty Context. Zero allocation. */
    public static Context empty() {
        return EMPTY;
    }

    /** Construct a Context from raw {@link RestrictedExpression} pairs. */
    public static Context fromPairs(Map<String, RestrictedExpression> pairs) {
        return new Context(pairs);
    }

    /**
     * Construct a Context from {@link Value}s, wrapping each one in a
     * {@link RestrictedExpression}.
     */
    public static Context fromValues(Map<String, Value> values) {
        // Build via pairs so we still produce a defensive TreeMap-sorted, unmodifiable
        // copy of the entries.
        Map<String, RestrictedExpression> pairs = new TreeMap<>();
        for (Map.Entry<String, Value> e : values.entrySet()) {
            pairs.put(e.getKey(), RestrictedExpression.fromValue(e.getValue()));
        }
        return new Context(pairs);
    }

    /**
     * Returns the cached {@link Value} record. Built lazily on first call and retained
     * for the lifetime of this Context.
     */
    public Value toValue() {
        // Read the field once so the check and the return see the same value. Two racing threads
        // may both build a value; each gets a complete one and the last write stays cached.
        Value result = cachedValue;
        if (result == null) {
            Map<String, Value> m = new TreeMap<>();
            for (Map.Entry<String, RestrictedExpression> e : entries.entrySet()) {
                // Entries are lowered in sorted key order.
                m.put(e.getKey(), e.getValue().value());
            }
            result = Value.ofRecord(m);
            cachedValue = result;
        }
        return result;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public RestrictedExpression get(String key) {
        return entries.get(key);
    }

    /** Underlying sorted, immutable map of raw restricted-expression entries. */
    public Map<String, RestrictedExpression> entries() {
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Context that)) {
            return false;
        }
        // The cache takes no part in equality; contexts built from maps in different key orders
        // compare equal because both copies are sorted.
        return entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "Context(" + entries + ")";
    }
}
