/*
 * Defines the closed set of runtime value kinds as records. Factories build the values, and
 * accessors return a value's Java form or throw an evaluation error that names the value's actual
 * kind. Sets and records copy their contents when constructed. typeName supplies the kind label
 * used in each accessor's error message.
 */
package io.elbetix.authz.engine.value;

import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.errors.EvaluationException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Concrete runtime value — the output of the evaluator.
 *
 * <p>A sealed interface covering all Cedar leaf types. Uses records for immutability
 * and pattern-matching-friendly destructuring.
 */
public sealed interface Value
        permits Value.BoolValue, Value.LongValue, Value.StringValue,
                Value.EntityUIDValue, Value.SetValue, Value.RecordValue,
                Value.ExtensionValue {

    // ── Concrete leaf types ──────────────────────────────────────────────────

    record BoolValue(boolean value) implements Value {}

    record LongValue(long value) implements Value {}

    record StringValue(String value) implements Value {}

    record EntityUIDValue(EntityUID value) implements Value {}

    record SetValue(Set<Value> elements) implements Value {
        public SetValue {
            // The copy keeps the caller's iteration order and is read-only, so later changes to
            // the caller's set don't reach this value. Equality still ignores order, because it
            // uses Set equality.
            elements = Collections.unmodifiableSet(new LinkedHashSet<>(elements));
        }
    }

    record RecordValue(Map<String, Value> fields) implements Value {
        public RecordValue {
            // Keys are kept sorted in natural String order whatever the input order, and the map
            // can't be changed after construction.
            fields = Collections.unmodifiableMap(new TreeMap<>(fields));
        }
    }

    /** Extension value (IP, Decimal, etc.) — carried generically. */
    record ExtensionValue(String functionName, Object inner) implements Value {}

    // ── Static constructors ──────────────────────────────────────────────────

    Value TRUE = new BoolValue(true);
    Value FALSE = new BoolValue(false);

    static Value ofBool(boolean b) {
        // Returns one of the two shared constants instead of a new record. Because records compare
        // by component, new BoolValue(true) still equals TRUE.
        return b ? TRUE : FALSE;
    }

    static Value ofLong(long v) {
        return new LongValue(v);
    }

    static Value ofString(String s) {
        return new StringValue(s);
    }

    static Value ofEntityUID(EntityUID uid) {
        return new EntityUIDValue(uid);
    }

    static Value ofSet(Set<Value> elements) {
        return new SetValue(elements);
    }

    static Value ofRecord(Map<String, Value> fields) {
        return new RecordValue(fields);
    }

    // ── Type-safe accessors ──────────────────────────────────────────────────

    default boolean asBool() {
        if (this instanceof BoolValue b) return b.value;
        // For example, calling asBool on a LongValue throws with the message "type error: expected
        // Bool, got Long".
        throw new EvaluationException("type error: expected Bool, got " + typeName());
    }

    default long asLong() {
        if (this instanceof LongValue l) return l.value;
        throw new EvaluationException("type error: expected Long, got " + typeName());
    }

    default String asString() {
        if (this instanceof StringValue s) return s.value;
        throw new EvaluationException("type error: expected String, got " + typeName());
    }

    default EntityUID asEntityUID() {
        if (this instanceof EntityUIDValue e) return e.value;
        throw new EvaluationException("type error: expected EntityUID, got " + typeName());
    }

    default Set<Value> asSet() {
        if (this instanceof SetValue s) return s.elements;
        throw new EvaluationException("type error: expected Set, got " + typeName());
    }

    default Map<String, Value> asRecord() {
        if (this instanceof RecordValue r) return r.fields;
        throw new EvaluationException("type error: expected Record, got " + typeName());
    }

    /** Human-readable type name. */
    default String typeName() {
        // The switch covers the whole sealed permits list, so adding a new Value kind stops it
        // compiling until a label is added. Extension labels include the function name, for
        // example Extension(ip).
        return switch (this) {
            case BoolValue b -> "Bool";
            case LongValue l -> "Long";
            case StringValue s -> "String";
            case EntityUIDValue e -> "Entity";
            case SetValue s -> "Set";
            case RecordValue r -> "Record";
            case ExtensionValue e -> "Extension(" + e.functionName + ")";
        };
    }
}
