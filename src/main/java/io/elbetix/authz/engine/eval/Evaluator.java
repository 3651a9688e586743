/*
 * A recursive tree-walking interpreter that evaluates policy condition expressions against one
 * request, an entity store and an extension registry. interpret dispatches on each Expr record
 * kind. It hands operators to evalUnary and evalBinary, and attribute access to evalGetAttr and
 * evalHasAttr, each of which calls back into interpret for its operands. Type mismatches, missing
 * entities or attributes, unlinked slots and integer overflow raise EvaluationException.
 * partialEvaluate turns those errors into a non-satisfied result.
 */
package io.elbetix.authz.engine.eval;

import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.ast.BinaryOp;
import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.SlotId;
import io.elbetix.authz.engine.ast.UnaryOp;
import io.elbetix.authz.engine.ast.Var;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.entity.EntityType;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.errors.EvaluationException;
import io.elbetix.authz.engine.extensions.AuthzDatetime;
import io.elbetix.authz.engine.extensions.AuthzDuration;
import io.elbetix.authz.engine.extensions.ExtensionRegistry;
import io.elbetix.authz.engine.pattern.WildcardPattern;
import io.elbetix.authz.engine.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** AST tree-walker evaluator that interprets {@link Policy} expressions to produce boolean results. */
public final class Evaluator {

    private final Request request;
    private final Entities entities;
    private final ExtensionRegistry extensions;

    public Evaluator(Request request, Entities entities, ExtensionRegistry extensions) {
        this.request = request;
        this.entities = entities;
        this.extensions = extensions;
    }

    /** Evaluate a single policy against the current request, returning true if satisfied. */
    public boolean evaluate(Policy policy) {
        // The slot environment supplies the template bindings for Slot nodes, and the condition's
        // result is read through asBool.
        return interpret(policy.condition(), policy.slotEnv()).asBool();
    }

    /** Partial-evaluate a policy, returning a {@link PartialResult} instead of throwing on errors. */
    public PartialResult partialEvaluate(Policy policy) {
        // Only EvaluationException is caught, so a policy whose condition errors is treated
        // exactly like one whose condition is false; any other exception still propagates.
        try {
            boolean satisfied = evaluate(policy);
            if (!satisfied) {
                return PartialResult.NOT_SATISFIED;
            }
            // Every effect other than PERMIT maps to DENY.
            return policy.effect() == Effect.PERMIT ? PartialResult.ALLOW : PartialResult.DENY;
        } catch (EvaluationException e) {
            return PartialResult.NOT_SATISFIED;
        }
    }

    /** Interpret an expression with the given slot environment. */
    public Value interpret(Expr expr, Map<SlotId, EntityUID> slots) {
        return switch (expr) {
            case Expr.Lit(Value v) -> v;

            case Expr.Var(Var v) ->
                switch (v) {
                    case PRINCIPAL -> Value.ofEntityUID(request.principal());
                    case ACTION -> Value.ofEntityUID(request.action());
                    case RESOURCE -> Value.ofEntityUID(request.resource());
                    // The context is already a Value, so it is returned unchanged rather than
                    // wrapped like the three entity variables.
                    case CONTEXT -> request.context();
                };

            case Expr.Slot(SlotId id) -> {
                EntityUID uid = slots.get(id);
                // A slot with no binding in the map is an evaluation error rather than a null
                // value.
                if (uid == null) throw EvaluationException.unlinkedSlot(id.name());
                yield Value.ofEntityUID(uid);
            }

            // Unknown placeholders cannot be given a concrete value here, so reaching one always
            // fails with a type error.
            case Expr.Unknown(String name) -> throw EvaluationException.typeError(
                "concrete value",
                "unknown(" + name + ")"
            );

            case Expr.If(Expr test, Expr then, Expr else_) -> {
                // Only the chosen branch is evaluated, so an error in the other branch never
                // surfaces.
                boolean cond = interpret(test, slots).asBool();
                yield interpret(cond ? then : else_, slots);
            }

            // Short-circuit: && — right operand is not evaluated if the left is false
            case Expr.And(Expr left, Expr right) -> {
                // If the left side is false, the result is FALSE without touching the right side,
                // so false && context.missingAttr evaluates to false rather than raising a
                // missing-attribute error.
                boolean l = interpret(left, slots).asBool();
                yield !l ? Value.FALSE : Value.ofBool(interpret(right, slots).asBool());
            }

            // Short-circuit: ||
            case Expr.Or(Expr left, Expr right) -> {
                // If the left side is true, the result is TRUE and the right side is skipped.
                boolean l = interpret(left, slots).asBool();
                yield l ? Value.TRUE : Value.ofBool(interpret(right, slots).asBool());
            }

            case Expr.UnaryApp(UnaryOp op, Expr arg) -> evalUnary(op, interpret(arg, slots));

            // Operands are passed unevaluated so that evalBinary decides when each one is
            // interpreted.
            case Expr.BinaryApp(BinaryOp op, Expr arg1, Expr arg2) -> evalBinary(op, arg1, arg2, slots);

            case Expr.ExtensionCall(String fnName, List<Expr> args) -> {
                // Arguments are evaluated left to right, and all of them are evaluated before the
                // extension function is called.
                List<Value> evaluatedArgs = new ArrayList<>(args.size());
                for (Expr a : args) {
                    evaluatedArgs.add(interpret(a, slots));
                }
                yield extensions.call(fnName, evaluatedArgs);
            }

            case Expr.GetAttr(Expr e, String attr) -> evalGetAttr(e, attr, slots);

            case Expr.HasAttr(Expr e, String attr) -> evalHasAttr(e, attr, slots);

            case Expr.Like(Expr e, WildcardPattern pattern) -> {
                String s = interpret(e, slots).asString();
                yield Value.ofBool(pattern.matches(s));
            }

            case Expr.Is(Expr e, EntityType entityType) -> {
                EntityUID uid = interpret(e, slots).asEntityUID();
                // Only the type part of the UID is compared, so this needs no lookup in the entity
                // store and works for entities absent from it.
                yield Value.ofBool(uid.type().equals(entityType));
            }

            case Expr.SetExpr(var elements) -> {
                // Duplicates collapse through Value's own equals and hashCode, not through
                // valueEquals, while the first-seen element order is kept.
                Set<Value> set = new LinkedHashSet<>(elements.size());
                for (Expr el : elements) {
                    set.add(interpret(el, slots));
                }
                yield Value.ofSet(set);
            }

            case Expr.RecordExpr(var fields) -> {
                // A TreeMap stores fields sorted by name, so the record's field order does not
                // depend on how the fields were written.
                Map<String, Value> map = new TreeMap<>();
                for (var entry : fields.entrySet()) {
                    map.put(entry.getKey(), interpret(entry.getValue(), slots));
                }
                yield Value.ofRecord(map);
            }

            // An Error node in the tree makes any evaluation that reaches it fail.
            case Expr.Error(String message) -> throw EvaluationException.typeError("valid expression", "error(" + message + ")");
        };
    }

    private Value evalUnary(UnaryOp op, Value arg) {
        return switch (op) {
            case NOT -> Value.ofBool(!arg.asBool());
            case NEG -> {
                long v = arg.asLong();
                // Long.MIN_VALUE has no positive counterpart in a long, because its magnitude is
                // one more than Long.MAX_VALUE, so negating it is reported as overflow.
                if (v == Long.MIN_VALUE) throw EvaluationException.integerOverflow();
                yield Value.ofLong(-v);
            }
            case IS_EMPTY -> Value.ofBool(arg.asSet().isEmpty());
        };
    }

    private Value evalBinary(BinaryOp op, Expr arg1Expr, Expr arg2Expr, Map<SlotId, EntityUID> slots) {
        return switch (op) {
            // Both operands are always evaluated, left first. valueEquals returns false instead of
            // raising an error for different kinds, so 1 == "1" is simply false.
            case EQ -> {
                Value a = interpret(arg1Expr, slots);
                Value b = interpret(arg2Expr, slots);
                yield Value.ofBool(valueEquals(a, b));
            }
            // Ordering works only for two Longs, two datetimes or two durations; compareValues
            // raises a type error for anything else.
            case LESS -> {
                Value a = interpret(arg1Expr, slots);
                Value b = interpret(arg2Expr, slots);
                yield Value.ofBool(compareValues(a, b) < 0);
            }
            case LESS_EQ -> {
                Value a = interpret(arg1Expr, slots);
                Value b = interpret(arg2Expr, slots);
                yield Value.ofBool(compareValues(a, b) <= 0);
            }
            // Overflow is detected rather than wrapping: Long.MAX_VALUE + 1 raises
            // integerOverflow.
            case ADD -> {
                long a = interpret(arg1Expr, slots).asLong();
                long b = interpret(arg2Expr, slots).asLong();
                yield Value.ofLong(checkedAdd(a, b));
            }
            case SUB -> {
                long a = interpret(arg1Expr, slots).asLong();
                long b = interpret(arg2Expr, slots).asLong();
                yield Value.ofLong(checkedSub(a, b));
            }
            case MUL -> {
                long a = interpret(arg1Expr, slots).asLong();
                long b = interpret(arg2Expr, slots).asLong();
                yield Value.ofLong(checkedMul(a, b));
            }
            case IN -> evalIn(arg1Expr, arg2Expr, slots);
            // Membership uses valueEquals through a linear scan, so nested sets and records match
            // by content.
            case CONTAINS -> {
                Set<Value> set = interpret(arg1Expr, slots).asSet();
                Value element = interpret(arg2Expr, slots);
                yield Value.ofBool(setContains(set, element));
            }
            case CONTAINS_ALL -> {
                Set<Value> set1 = interpret(arg1Expr, slots).asSet();
                Set<Value> set2 = interpret(arg2Expr, slots).asSet();
                yield Value.ofBool(setContainsAll(set1, set2));
            }
            case CONTAINS_ANY -> {
                Set<Value> set1 = interpret(arg1Expr, slots).asSet();
                Set<Value> set2 = interpret(arg2Expr, slots).asSet();
                yield Value.ofBool(setContainsAny(set1, set2));
            }
            // A missing entity and a missing tag raise different errors; the missing-tag case
            // reuses the attribute-missing error.
            case GET_TAG -> {
                EntityUID uid = interpret(arg1Expr, slots).asEntityUID();
                String tag = interpret(arg2Expr, slots).asString();
                Entity entity = entities.get(uid);
                if (entity == null) throw EvaluationException.entityDoesNotExist(uid);
                Value v = entity.getTag(tag);
                if (v == null) throw EvaluationException.attrDoesNotExist(uid, tag);
                yield v;
            }
            // Unlike GET_TAG, an entity absent from the store yields FALSE here instead of raising
            // an error.
            case HAS_TAG -> {
                EntityUID uid = interpret(arg1Expr, slots).asEntityUID();
                String tag = interpret(arg2Expr, slots).asString();
                Entity entity = entities.get(uid);
                yield entity == null ? Value.FALSE : Value.ofBool(entity.hasTag(tag));
            }
        };
    }

    /**
     * The right operand may be a single entity or a set of entities. For a set, the scan stops at
     * the first ancestor that matches, and an empty set yields FALSE. Any other kind raises a type
     * error.
     */
    private Value evalIn(Expr entityExpr, Expr ancestorExpr, Map<SlotId, EntityUID> slots) {
        EntityUID entityUid = interpret(entityExpr, slots).asEntityUID();
        Value ancestorVal = interpret(ancestorExpr, slots);
        if (ancestorVal instanceof Value.EntityUIDValue(EntityUID ancestorUid)) {
            return Value.ofBool(isIn(entityUid, ancestorUid));
        } else if (ancestorVal instanceof Value.SetValue(Set<Value> set)) {
            for (Value v : set) {
                EntityUID uid = v.asEntityUID();
                if (isIn(entityUid, uid)) return Value.TRUE;
            }
            return Value.FALSE;
        } else {
            throw EvaluationException.typeError("Entity or Set<Entity>", ancestorVal.typeName());
        }
    }

    /**
     * Membership is reflexive: an entity counts as in itself even when it is absent from the
     * store. Apart from that case, an entity missing from the store is in nothing.
     */
    private boolean isIn(EntityUID entityUid, EntityUID ancestorUid) {
        if (entityUid.equals(ancestorUid)) return true;
        Entity entity = entities.get(entityUid);
        if (entity == null) return false;
        return entity.isDescendantOf(ancestorUid);
    }

    /**
     * Records and entities both support attribute access. A missing record field raises an error
     * listing the record's keys, and a missing entity attribute raises one listing the entity's
     * attribute names. An entity absent from the store is its own error.
     */
    private Value evalGetAttr(Expr exprNode, String attr, Map<SlotId, EntityUID> slots) {
        Value val = interpret(exprNode, slots);
        if (val instanceof Value.RecordValue(Map<String, Value> fields)) {
            Value v = fields.get(attr);
            if (v == null) throw EvaluationException.recordAttrDoesNotExist(attr, fields.keySet());
            return v;
        } else if (val instanceof Value.EntityUIDValue(EntityUID uid)) {
            Entity entity = entities.get(uid);
            if (entity == null) throw EvaluationException.entityDoesNotExist(uid);
            Value v = entity.get(attr);
            if (v == null) throw EvaluationException.attrDoesNotExist(uid, attr, entity.attrNames());
            return v;
        } else {
            throw EvaluationException.typeError("Record or Entity", val.typeName());
        }
    }

    /**
     * Mirrors evalGetAttr but never raises an error for absence: a missing field, missing
     * attribute or missing entity all give FALSE. Only a value that is neither a record nor an
     * entity raises a type error.
     */
    private Value evalHasAttr(Expr exprNode, String attr, Map<SlotId, EntityUID> slots) {
        Value val = interpret(exprNode, slots);
        if (val instanceof Value.RecordValue(Map<String, Value> fields)) {
            return Value.ofBool(fields.containsKey(attr));
        } else if (val instanceof Value.EntityUIDValue(EntityUID uid)) {
            Entity entity = entities.get(uid);
            if (entity == null) return Value.FALSE;
            return Value.ofBool(entity.hasAttr(attr));
        } else {
            throw EvaluationException.typeError("Record or Entity", val.typeName());
        }
    }

    /**
     * Values of different runtime classes are unequal, never an error. Sets are equal when they
     * have the same size and each contains all of the other under valueEquals. Records are equal
     * when they have the same size and every key maps to a recursively equal value. Extension
     * values fall back to their own equals.
     */
    private static boolean valueEquals(Value a, Value b) {
        if (a.getClass() != b.getClass()) return false;
        return switch (a) {
            case Value.BoolValue(boolean bool) -> bool == ((Value.BoolValue) b).value();
            case Value.LongValue(long num) -> num == ((Value.LongValue) b).value();
            case Value.StringValue(String str) -> str.equals(((Value.StringValue) b).value());
            case Value.EntityUIDValue(EntityUID uid) -> uid.equals(((Value.EntityUIDValue) b).value());
            case Value.SetValue(Set<Value> s1) -> {
                Set<Value> s2 = ((Value.SetValue) b).elements();
                if (s1.size() != s2.size()) yield false;
                yield setContainsAll(s1, s2) && setContainsAll(s2, s1);
            }
            case Value.RecordValue(Map<String, Value> m1) -> {
                Map<String, Value> m2 = ((Value.RecordValue) b).fields();
                if (m1.size() != m2.size()) yield false;
                for (var e : m1.entrySet()) {
                    Value v2 = m2.get(e.getKey());
                    if (v2 == null || !valueEquals(e.getValue(), v2)) yield false;
                }
                yield true;
            }
            case Value.ExtensionValue ext -> ext.equals(b);
        };
    }

    /**
     * When the operands don't match, the error's expected type is taken from whichever operand
     * fixes it. For datetime < 5, the Long check on b fires and the expected type is Long with a's
     * type as the actual type. For datetime < duration, both are extension values, so the expected
     * type is datetime and the actual type is b's type.
     */
    private static int compareValues(Value a, Value b) {
        if (a instanceof Value.LongValue la && b instanceof Value.LongValue lb) {
            return Long.compare(la.value(), lb.value());
        }
        // Also handle datetime/duration comparison via ExtensionValue
        if (a instanceof Value.ExtensionValue ea && b instanceof Value.ExtensionValue eb) {
            if (ea.inner() instanceof AuthzDatetime da && eb.inner() instanceof AuthzDatetime db) {
                return da.compareTo(db);
            }
            if (ea.inner() instanceof AuthzDuration durA && eb.inner() instanceof AuthzDuration durB) {
                return durA.compareTo(durB);
            }
        }
        if (a instanceof Value.LongValue) {
            throw EvaluationException.typeError("Long", b.typeName());
        }
        if (b instanceof Value.LongValue) {
            throw EvaluationException.typeError("Long", a.typeName());
        }
        if (a instanceof Value.ExtensionValue ext) {
            String expected = ext.inner() instanceof AuthzDatetime ? "datetime" : ext.inner() instanceof AuthzDuration ? "duration" : a.typeName();
            throw EvaluationException.typeError(expected, b.typeName());
        }
        throw EvaluationException.typeError("Long, datetime, or duration", a.typeName());
    }

    /**
     * The scan compares elements with valueEquals rather than Set.contains, so cost grows with set
     * size and containsAll or containsAny cost about size1 × size2 comparisons.
     */
    private static boolean setContains(Set<Value> set, Value element) {
        for (Value v : set) {
            if (valueEquals(v, element)) return true;
        }
        return false;
    }

    /**
     * An empty second set is always contained, so this returns true.
     */
    private static boolean setContainsAll(Set<Value> set1, Set<Value> set2) {
        for (Value v : set2) {
            if (!setContains(set1, v)) return false;
        }
        return true;
    }

    /**
     * An empty second set shares nothing with the first, so this returns false.
     */
    private static boolean setContainsAny(Set<Value> set1, Set<Value> set2) {
        for (Value v : set2) {
            if (setContains(set1, v)) return true;
        }
        return false;
    }

    /**
     * Java's exact-arithmetic ArithmeticException is rethrown as the evaluator's integerOverflow
     * error, so callers such as partialEvaluate see a single exception type; the two helpers below
     * follow the same pattern.
     */
    private static long checkedAdd(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            throw EvaluationException.integerOverflow();
        }
    }

    private static long checkedSub(long a, long b) {
        try {
            return Math.subtractExact(a, b);
        } catch (ArithmeticException e) {
            throw EvaluationException.integerOverflow();
        }
    }

    private static long checkedMul(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            throw EvaluationException.integerOverflow();
        }
    }
}
