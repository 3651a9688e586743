/*
 * Evaluates each policy condition of a policy set against one request, reducing every
 * subexpression it can to a concrete value and keeping the rest as residual expressions. evaluate
 * walks the policies and calls interpret, which guards nesting depth and hands each node to
 * doInterpret. doInterpret recurses into children and, once the operands an operator needs are
 * concrete, passes the original node to a fresh full Evaluator through tryFullEval. Residual nodes
 * are rebuilt with concrete children turned into literals by toExpr, and an EvaluationException
 * that escapes interpret is recorded against its policy in evaluate.
 */
package io.elbetix.authz.engine.eval;

import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.ast.BinaryOp;
import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.ast.SlotId;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.errors.EvaluationException;
import io.elbetix.authz.engine.extensions.ExtensionRegistry;
import io.elbetix.authz.engine.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Partial evaluator for policy evaluation with unknown values.
 */
public final class PartialEvaluator {
    
    /**
     * Supplies the principal, action, resource and context that variables resolve to; entities and
     * extensions below are only handed on to the full Evaluator.
     */
    private final Request request;
    private final Entities entities;
    private final ExtensionRegistry extensions;
    /**
     * Current nesting of interpret calls on this instance; it is shared by every recursive call
     * and returns to zero once an outermost call finishes.
     */
    private int depth;
    
    private static final int MAX_DEPTH = 1000;
    
    public PartialEvaluator(Request request, Entities entities, ExtensionRegistry extensions) {
        this.request = request;
        this.entities = entities;
        this.extensions = extensions;
        this.depth = 0;
    }
    
    /**
     * A policy whose condition is concretely false lands in no collection, and one whose
     * evaluation throws lands only in errors as "id: message". Any effect other than PERMIT counts
     * as a forbid.
     */
    public PartialResponse evaluate(PolicySet policySet) {
        Set<PolicyId> permits = new LinkedHashSet<>();
        Set<PolicyId> forbids = new LinkedHashSet<>();
        Map<PolicyId, Expr> residuals = new LinkedHashMap<>();
        Map<PolicyId, Effect> residualEffects = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        
        for (Policy policy : policySet) {
            try {
                PartialValue result = interpret(policy.condition(), policy.slotEnv());
                
                if (result.isConcrete()) {
                    boolean satisfied = result.value().asBool();
                    if (satisfied) {
                        if (policy.effect() == Effect.PERMIT) {
                            permits.add(policy.id());
                        } else {
                            forbids.add(policy.id());
                        }
                    }
                } else {
                    // The residual and its effect are stored under the same id so callers can tell
                    // which residuals could still permit or forbid.
                    residuals.put(policy.id(), result.residual());
                    residualEffects.put(policy.id(), policy.effect());
                }
            } catch (EvaluationException e) {
                errors.add(policy.id() + ": " + e.getMessage());
            }
        }
        
        return new PartialResponse(permits, forbids, residuals, residualEffects, errors);
    }
    
    /**
     * Interpret an expression, handling Unknown nodes.
     */
    public PartialValue interpret(Expr expr, Map<SlotId, EntityUID> slots) {
        // The counter rises before the check, so the 1001st nested call throws; it is lowered by
        // hand there because the finally below is not yet in force.
        depth++;
        if (depth > MAX_DEPTH) {
            depth--;
            throw EvaluationException.typeError("expression", "stack overflow: expression nesting too deep");
        }
        try {
            return doInterpret(expr, slots);
        } finally {
            depth--;
        }
    }
    
    private PartialValue doInterpret(Expr expr, Map<SlotId, EntityUID> slots) {
        return switch (expr) {
            case Expr.Lit l -> PartialValue.of(l.value());
            
            case Expr.Var v -> switch (v.variable()) {
                case PRINCIPAL -> PartialValue.of(Value.ofEntityUID(request.principal()));
                case ACTION -> PartialValue.of(Value.ofEntityUID(request.action()));
                case RESOURCE -> PartialValue.of(Value.ofEntityUID(request.resource()));
                case CONTEXT -> PartialValue.of(request.context());
            };
            
            // An unbound slot stays residual as the slot node itself, so it can be filled later.
            case Expr.Slot s -> {
                EntityUID uid = slots.get(s.slotId());
                yield uid != null ? PartialValue.of(Value.ofEntityUID(uid)) : PartialValue.of(expr);
            }
            
            case Expr.Unknown u -> PartialValue.of(expr);
            
            // Short-circuits like the full language: false && anything gives false without
            // touching the right side, and true && x gives whatever x reduces to, concrete or
            // residual.
            case Expr.And a -> {
                PartialValue left = interpret(a.left(), slots);
                if (left.isConcrete()) {
                    if (!left.value().asBool()) yield PartialValue.of(Value.FALSE);
                    yield interpret(a.right(), slots);
                }
                // With a residual left side the right side is still reduced, but an error there
                // keeps the original right expression instead of failing the whole policy.
                PartialValue right = interpretOrFallback(a.right(), slots);
                yield PartialValue.of(new Expr.And(toExpr(left), toExpr(right)));
            }
            
            case Expr.Or o -> {
                PartialValue left = interpret(o.left(), slots);
                if (left.isConcrete()) {
                    // Mirror of And: true || anything gives true, false || x gives x's result.
                    if (left.value().asBool()) yield PartialValue.of(Value.TRUE);
                    yield interpret(o.right(), slots);
                }
                PartialValue right = interpretOrFallback(o.right(), slots);
                yield PartialValue.of(new Expr.Or(toExpr(left), toExpr(right)));
            }
            
            // A concrete test picks one branch and never evaluates the other; a residual test
            // keeps both branches, each reduced as far as it goes.
            case Expr.If i -> {
                PartialValue test = interpret(i.test(), slots);
                if (test.isConcrete()) {
                    boolean cond = test.value().asBool();
                    yield interpret(cond ? i.then() : i.else_(), slots);
                }
                // Keep the if with partial results
                PartialValue then = interpretOrFallback(i.then(), slots);
                PartialValue else_ = interpretOrFallback(i.else_(), slots);
                yield PartialValue.of(new Expr.If(toExpr(test), toExpr(then), toExpr(else_)));
            }
            
            case Expr.UnaryApp u -> {
                PartialValue arg = interpret(u.arg(), slots);
                if (arg.isConcrete()) {
                    // Let Evaluator handle the actual computation
                    yield tryFullEval(expr, slots);
                }
                yield PartialValue.of(new Expr.UnaryApp(u.op(), toExpr(arg)));
            }
            
            case Expr.BinaryApp b -> {
                // Both operands are always reduced and neither is wrapped in interpretOrFallback,
                // so an error in either side propagates out of this node.
                PartialValue l = interpret(b.arg1(), slots);
                PartialValue r = interpret(b.arg2(), slots);
                if (l.isConcrete() && r.isConcrete()) {
                    // Delegate to Evaluator
                    PartialValue result = tryFullEval(expr, slots);
                    // Special handling: entity in entity returns residual if entities unknown
                    if (result.isResidual() && b.op() == BinaryOp.IN) {
                        // When full evaluation of an IN fails, the residual keeps its evaluated
                        // operands, so two different membership checks stay apart.
                        yield PartialValue.of(new Expr.BinaryApp(b.op(), toExpr(l), toExpr(r)));
                    }
                    yield result;
                }
                // Only one side was concrete, so e.g. principal == unknown becomes a BinaryApp of
                // Lit(principal's uid) and the unknown node.
                yield PartialValue.of(new Expr.BinaryApp(b.op(), toExpr(l), toExpr(r)));
            }
            
            case Expr.ExtensionCall e -> {
                List<PartialValue> args = new ArrayList<>(e.args().size());
                boolean allConcrete = true;
                for (Expr arg : e.args()) {
                    PartialValue pv = interpret(arg, slots);
                    args.add(pv);
                    if (pv.isResidual()) allConcrete = false;
                }
                
                // Full evaluation happens only when every argument is concrete; one residual
                // argument keeps the whole call residual with the concrete arguments as literals.
                if (allConcrete) {
                    yield tryFullEval(expr, slots);
                }
                
                List<Expr> residualArgs = args.stream().map(this::toExpr).toList();
                yield PartialValue.of(new Expr.ExtensionCall(e.functionName(), residualArgs));
            }
            
            case Expr.GetAttr g -> {
                PartialValue v = interpret(g.expr(), slots);
                if (v.isConcrete()) {
                    // Delegate to Evaluator but handle unknown results
                    PartialValue result = tryFullEval(expr, slots);
                    if (result.isResidual()) {
                        // A failed attribute lookup stays residual with its evaluated source, so
                        // the same attribute of two entities stays apart.
                        yield PartialValue.of(new Expr.GetAttr(toExpr(v), g.attr()));
                    }
                    yield result;
                }
                // The source was residual, so the attribute name is kept and only the source is
                // replaced by its reduced form.
                yield PartialValue.of(new Expr.GetAttr(toExpr(v), g.attr()));
            }
            
            case Expr.HasAttr h -> {
                PartialValue v = interpret(h.expr(), slots);
                // HasAttr, Like and Is below share one pattern: a concrete operand sends the
                // original node to the full Evaluator, a residual one rebuilds the node around the
                // reduced operand.
                if (v.isConcrete()) {
                    yield tryFullEval(expr, slots);
                }
                yield PartialValue.of(new Expr.HasAttr(toExpr(v), h.attr()));
            }
            
            case Expr.Like l -> {
                PartialValue v = interpret(l.expr(), slots);
                if (v.isConcrete()) {
                    yield tryFullEval(expr, slots);
                }
                yield PartialValue.of(new Expr.Like(toExpr(v), l.pattern()));
            }
            
            case Expr.Is i -> {
                PartialValue v = interpret(i.expr(), slots);
                if (v.isConcrete()) {
                    yield tryFullEval(expr, slots);
                }
                yield PartialValue.of(new Expr.Is(toExpr(v), i.entityType()));
            }
            
            case Expr.SetExpr s -> {
                List<PartialValue> elements = new ArrayList<>(s.elements().size());
                boolean allConcrete = true;
                for (Expr e : s.elements()) {
                    PartialValue pv = interpret(e, slots);
                    elements.add(pv);
                    if (pv.isResidual()) allConcrete = false;
                }
                
                if (allConcrete) {
                    // Values equal under Value's equality collapse here, so elements 1, 1, 2 give
                    // the set {1, 2} in first-seen order; the residual branch below keeps every
                    // element, duplicates included.
                    Set<Value> values = new LinkedHashSet<>(elements.size());
                    for (PartialValue pv : elements) {
                        values.add(pv.value());
                    }
                    yield PartialValue.of(Value.ofSet(values));
                }
                
                List<Expr> residualElements = elements.stream().map(this::toExpr).toList();
                yield PartialValue.of(new Expr.SetExpr(residualElements));
            }
            
            case Expr.RecordExpr rec -> {
                Map<String, PartialValue> fields = new LinkedHashMap<>();
                boolean allConcrete = true;
                for (var entry : rec.fields().entrySet()) {
                    PartialValue pv = interpret(entry.getValue(), slots);
                    fields.put(entry.getKey(), pv);
                    if (pv.isResidual()) allConcrete = false;
                }
                
                if (allConcrete) {
                    // A concrete record gets its keys sorted, while the residual record below
                    // keeps the source field order.
                    Map<String, Value> values = new TreeMap<>();
                    for (var entry : fields.entrySet()) {
                        values.put(entry.getKey(), entry.getValue().value());
                    }
                    yield PartialValue.of(Value.ofRecord(values));
                }
                
                Map<String, Expr> residualFields = new LinkedHashMap<>();
                for (var entry : fields.entrySet()) {
                    residualFields.put(entry.getKey(), toExpr(entry.getValue()));
                }
                yield PartialValue.of(new Expr.RecordExpr(residualFields));
            }
            
            // Error nodes are kept as residuals rather than thrown, leaving the failure for
            // whoever resolves the residual.
            case Expr.Error e -> PartialValue.of(expr);
        };
    }
    
    /**
     * Any EvaluationException, including the nesting-limit error from interpret, turns into the
     * original unreduced expression.
     */
    private PartialValue interpretOrFallback(Expr expr, Map<SlotId, EntityUID> slots) {
        try {
            return interpret(expr, slots);
        } catch (EvaluationException e) {
            return PartialValue.of(expr);
        }
    }
    
    private PartialValue tryFullEval(Expr expr, Map<SlotId, EntityUID> slots) {
        try {
            // A new Evaluator is built for each delegated node, so no state carries over between
            // delegations.
            Evaluator fullEval = new Evaluator(request, entities, extensions);
            Value result = fullEval.interpret(expr, slots);
            return PartialValue.of(result);
        } catch (EvaluationException e) {
            // If evaluation fails (e.g., entity not found), return as residual
            return PartialValue.of(expr);
        }
    }
    
    /**
     * Bridges reduced results back into the tree: a concrete value becomes a literal node, a
     * residual is returned as is.
     */
    private Expr toExpr(PartialValue pv) {
        if (pv.isConcrete()) {
            return new Expr.Lit(pv.value());
        }
        return pv.residual();
    }
}
