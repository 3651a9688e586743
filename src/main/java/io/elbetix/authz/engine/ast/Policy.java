/*
 * Holds one policy: an effect, a condition tree, slot bindings, annotations and, for linked
 * policies, the ID of the template it came from. The constructors fill missing slot bindings and
 * annotations with empty maps. isTemplate walks the condition recursively to find slot
 * placeholders.
 */
package io.elbetix.authz.engine.ast;

import io.elbetix.authz.engine.entity.EntityUID;

import java.util.Map;

public final class Policy {
    private final PolicyId id;
    private final Effect effect;
    private final Expr condition;
    private final Map<SlotId, EntityUID> slotEnv;
    private final Map<String, String> annotations;
    /**
     * Null for policies not created by linking a template.
     */
    private final PolicyId templateId;

    public Policy(PolicyId id, Effect effect, Expr condition,
                  Map<SlotId, EntityUID> slotEnv, Map<String, String> annotations) {
        this(id, effect, condition, slotEnv, annotations, null);
    }

    public Policy(PolicyId id, Effect effect, Expr condition,
                  Map<SlotId, EntityUID> slotEnv, Map<String, String> annotations,
                  PolicyId templateId) {
        this.id = id;
        this.effect = effect;
        this.condition = condition;
        // Map.copyOf detaches the stored maps from the caller's maps. A null map becomes an empty
        // map, but null keys or values inside a map throw.
        this.slotEnv = slotEnv != null ? Map.copyOf(slotEnv) : Map.of();
        this.annotations = annotations != null ? Map.copyOf(annotations) : Map.of();
        this.templateId = templateId;
    }

    public Policy(PolicyId id, Effect effect, Expr condition,
                  Map<SlotId, EntityUID> slotEnv) {
        this(id, effect, condition, slotEnv, Map.of());
    }

    public Policy(PolicyId id, Effect effect, Expr condition) {
        this(id, effect, condition, Map.of(), Map.of());
    }

    public PolicyId id() { return id; }
    public Effect effect() { return effect; }
    public Expr condition() { return condition; }
    public Map<SlotId, EntityUID> slotEnv() { return slotEnv; }
    public Map<String, String> annotations() { return annotations; }
    public PolicyId templateId() { return templateId; }

    /**
     * Only the condition is inspected, so a linked policy, which keeps its template's condition,
     * also returns true; templateId tells the two apart.
     */
    public boolean isTemplate() {
        return containsSlot(condition);
    }

    private static boolean containsSlot(Expr expr) {
        // The switch has no default, so adding an Expr variant stops compilation here until that
        // variant is handled.
        return switch (expr) {
            // Leaves return false except Slot. Inner nodes recurse and stop at the first slot; for
            // example, and(eq(principal, Slot(PRINCIPAL)), val(true)) returns true from the left
            // branch.
            case Expr.Slot s -> true;
            case Expr.Unknown u -> false;
            case Expr.Lit l -> false;
            case Expr.Var v -> false;
            case Expr.If e -> containsSlot(e.test()) || containsSlot(e.then()) || containsSlot(e.else_());
            case Expr.And e -> containsSlot(e.left()) || containsSlot(e.right());
            case Expr.Or e -> containsSlot(e.left()) || containsSlot(e.right());
            case Expr.UnaryApp e -> containsSlot(e.arg());
            case Expr.BinaryApp e -> containsSlot(e.arg1()) || containsSlot(e.arg2());
            case Expr.ExtensionCall e -> e.args().stream().anyMatch(Policy::containsSlot);
            case Expr.GetAttr e -> containsSlot(e.expr());
            case Expr.HasAttr e -> containsSlot(e.expr());
            case Expr.Like e -> containsSlot(e.expr());
            case Expr.Is e -> containsSlot(e.expr());
            case Expr.SetExpr e -> e.elements().stream().anyMatch(Policy::containsSlot);
            case Expr.RecordExpr e -> e.fields().values().stream().anyMatch(Policy::containsSlot);
            case Expr.Error e -> false;
        };
    }

    @Override
    public String toString() {
        // Renders, for example, "permit policy p1".
        return effect.name().toLowerCase() + " policy " + id;
    }
}
