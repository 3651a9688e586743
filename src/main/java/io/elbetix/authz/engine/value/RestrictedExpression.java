/*
 * Wraps one runtime value built only from booleans, longs, strings, entity references, sets and
 * records, or from an existing value that passes a check. The factory methods build the value from
 * primitives or from other wrappers. fromValue accepts a value only after a recursive walk finds
 * no extension whose function name is outside the allowed list. Equality and hashing go to the
 * wrapped value.
 */
package io.elbetix.authz.engine.value;

import io.elbetix.authz.engine.entity.EntityUID;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The only permitted value construction: literals and extension constructor calls.
 * No variables, no slots, no operators.
 */
public final class RestrictedExpression {

    /**
     * These are the extension function names that validate accepts. Matching is exact and
     * case-sensitive, so "IP" would be rejected.
     */
    private static final Set<String> ALLOWED_EXTENSION_TYPES = Set.of(
            "ip", "decimal", "datetime", "duration");

    private final Value value;

    private RestrictedExpression(Value value) {
        // Null is refused here, so value() never returns null for any instance.
        this.value = Objects.requireNonNull(value);
    }

    /** Returns the underlying literal value (always free of variables/slots). */
    public Value value() {
        return value;
    }

    // ── Factory methods ──────────────────────────────────────────────────────

    public static RestrictedExpression newBool(boolean b) {
        return new RestrictedExpression(Value.ofBool(b));
    }

    public static RestrictedExpression newLong(long v) {
        return new RestrictedExpression(Value.ofLong(v));
    }

    public static RestrictedExpression newString(String s) {
        Objects.requireNonNull(s, "string value must not be null");
        return new RestrictedExpression(Value.ofString(s));
    }

    public static RestrictedExpression newEntityUid(EntityUID uid) {
        Objects.requireNonNull(uid, "entity UID must not be null");
        return new RestrictedExpression(Value.ofEntityUID(uid));
    }

    /** Convenience: type discriminator + id string. */
    public static RestrictedExpression newEntityUid(String type, String id) {
        return newEntityUid(new EntityUID(type, id));
    }

    public static RestrictedExpression newSet(Set<RestrictedExpression> elements) {
        // Each element is unwrapped in the given set's iteration order. An empty input gives an
        // empty set value.
        Set<Value> values = new LinkedHashSet<>(elements.size());
        for (RestrictedExpression re : elements) {
            values.add(re.value);
        }
        return new RestrictedExpression(Value.ofSet(values));
    }

    public static RestrictedExpression newRecord(Map<String, RestrictedExpression> fields) {
        // The TreeMap sorts the keys, so records built from the same fields in any input order
        // give equal values.
        Map<String, Value> values = new TreeMap<>();
        for (var entry : fields.entrySet()) {
            values.put(entry.getKey(), entry.getValue().value);
        }
        return new RestrictedExpression(Value.ofRecord(values));
    }

    /** Wraps an existing {@link Value} — throws if it contains a disallowed extension type. */
    public static RestrictedExpression fromValue(Value value) {
        // The check runs before the value is wrapped, so a rejected value throws
        // IllegalArgumentException and no instance is created.
        validate(value);
        return new RestrictedExpression(value);
    }

    // ── Validation ───────────────────────────────────────────────────────────

    private static void validate(Value value) {
        // The switch lists every permitted Value subtype, so it needs no default. Scalars pass as
        // they are, extensions are checked by name, and sets and records recurse into each element
        // or field value. A disallowed extension nested at any depth is therefore found.
        switch (value) {
            case Value.BoolValue b -> {}
            case Value.LongValue l -> {}
            case Value.StringValue s -> {}
            case Value.EntityUIDValue e -> {}
            case Value.ExtensionValue ev -> {
                String fn = ev.functionName();
                if (!ALLOWED_EXTENSION_TYPES.contains(fn)) {
                    throw new IllegalArgumentException(
                            "Extension type '" + fn + "' not allowed in RestrictedExpression");
                }
            }
            case Value.SetValue sv -> {
                for (Value el : sv.elements()) {
                    validate(el);
                }
            }
            case Value.RecordValue rv -> {
                for (Value v : rv.fields().values()) {
                    validate(v);
                }
            }
        }
    }

    // ── Misc ─────────────────────────────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two wrappers are equal exactly when their values are equal, which matches hashCode
        // below.
        if (o instanceof RestrictedExpression that) {
            return value.equals(that.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "RestrictedExpression(" + value + ")";
    }
}
