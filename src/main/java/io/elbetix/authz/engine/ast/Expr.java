/*
 * Defines the policy condition tree as a sealed interface of immutable record variants, plus
 * static factories for common nodes. Because the interface is sealed, a pattern switch over Expr,
 * such as the slot search in Policy, can omit a default, and the compiler rejects it if a new
 * variant is left unhandled. Variants that hold collections copy their inputs, so a built tree
 * cannot change through the caller's list or map.
 */
package io.elbetix.authz.engine.ast;

import io.elbetix.authz.engine.entity.EntityType;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.pattern.WildcardPattern;
import io.elbetix.authz.engine.value.Value;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public sealed interface Expr permits
        Expr.Lit, Expr.Var, Expr.Slot, Expr.Unknown,
        Expr.If, Expr.And, Expr.Or, Expr.UnaryApp, Expr.BinaryApp,
        Expr.ExtensionCall, Expr.GetAttr, Expr.HasAttr, Expr.Like, Expr.Is,
        Expr.SetExpr, Expr.RecordExpr, Expr.Error {

    record Lit(Value value) implements Expr {}
    /**
     * The component type is fully qualified because this nested record shadows the Var enum's
     * simple name inside the interface.
     */
    record Var(io.elbetix.authz.engine.ast.Var variable) implements Expr {}
    /**
     * A slot is a placeholder in template conditions; Policy.isTemplate looks for these nodes.
     */
    record Slot(SlotId slotId) implements Expr {}
    record Unknown(String name) implements Expr {}
    record If(Expr test, Expr then, Expr else_) implements Expr {}
    record And(Expr left, Expr right) implements Expr {}
    record Or(Expr left, Expr right) implements Expr {}
    record UnaryApp(UnaryOp op, Expr arg) implements Expr {}
    record BinaryApp(BinaryOp op, Expr arg1, Expr arg2) implements Expr {}
    record ExtensionCall(String functionName, List<Expr> args) implements Expr {
        public ExtensionCall {
            // List.copyOf makes an immutable copy and throws on null elements.
            args = List.copyOf(args);
        }
    }
    record GetAttr(Expr expr, String attr) implements Expr {}
    record HasAttr(Expr expr, String attr) implements Expr {}
    record Like(Expr expr, WildcardPattern pattern) implements Expr {}
    record Is(Expr expr, EntityType entityType) implements Expr {}
    record SetExpr(List<Expr> elements) implements Expr {
        public SetExpr {
            elements = List.copyOf(elements);
        }
    }
    record RecordExpr(Map<String, Expr> fields) implements Expr {
        public RecordExpr {
            // The TreeMap copy orders fields by name, so records built from maps with different
            // iteration orders compare equal and iterate the same way. Null field names are
            // rejected.
            fields = Collections.unmodifiableMap(new TreeMap<>(fields));
        }
    }
    record Error(String message) implements Expr {}

    /**
     * Each val overload wraps the matching Value factory in a literal node.
     */
    static Expr val(boolean b) {
        return new Lit(Value.ofBool(b));
    }

    static Expr val(long v) {
        return new Lit(Value.ofLong(v));
    }

    static Expr val(String s) {
        return new Lit(Value.ofString(s));
    }

    static Expr val(EntityUID uid) {
        return new Lit(Value.ofEntityUID(uid));
    }

    static Expr principal() {
        return new Var(io.elbetix.authz.engine.ast.Var.PRINCIPAL);
    }

    static Expr action() {
        return new Var(io.elbetix.authz.engine.ast.Var.ACTION);
    }

    static Expr resource() {
        return new Var(io.elbetix.authz.engine.ast.Var.RESOURCE);
    }

    static Expr context() {
        return new Var(io.elbetix.authz.engine.ast.Var.CONTEXT);
    }

    static Expr and(Expr left, Expr right) {
        return new And(left, right);
    }

    static Expr or(Expr left, Expr right) {
        return new Or(left, right);
    }

    static Expr not(Expr arg) {
        return new UnaryApp(UnaryOp.NOT, arg);
    }

    static Expr eq(Expr a, Expr b) {
        return new BinaryApp(BinaryOp.EQ, a, b);
    }

    static Expr in_(Expr entity, Expr ancestor) {
        return new BinaryApp(BinaryOp.IN, entity, ancestor);
    }

    static Expr getAttr(Expr expr, String attr) {
        return new GetAttr(expr, attr);
    }

    static Expr hasAttr(Expr expr, String attr) {
        return new HasAttr(expr, attr);
    }
}
