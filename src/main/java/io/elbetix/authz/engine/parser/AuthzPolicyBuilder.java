/*
 * Parses policy source text into a PolicySet. The static parse method runs the lexer and parser,
 * collects every syntax error, and builds nothing unless the text parsed cleanly. A fresh builder
 * then walks the tree. Each policy's principal, action and resource scope and its when/unless
 * clauses become Expr nodes, joined with and into one condition. Expressions are built by
 * descending the precedence levels (or, and, relation, add, mult, unary, member, primary), and
 * each level folds its operands left to right. The only mutable state is the counter that numbers
 * policies without an id annotation.
 */
package io.elbetix.authz.engine.parser;

import io.elbetix.authz.engine.ast.BinaryOp;
import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.ast.SlotId;
import io.elbetix.authz.engine.ast.UnaryOp;
import io.elbetix.authz.engine.entity.EntityType;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.pattern.WildcardPattern;
import io.elbetix.authz.engine.text.AuthzStrings;
import io.elbetix.authz.engine.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Walks the parse tree produced by {@link AuthzPolicyParser} and produces
 * a {@link PolicySet}.
 */
public class AuthzPolicyBuilder extends AuthzPolicyBaseVisitor<Object> {

    /**
     * Incremented once for every policy built, even when an id annotation overrides the default.
     * In a file whose first policy has an id annotation, the second policy still gets "policy1".
     * parse makes a new builder on each call, so numbering restarts at policy0 for each source
     * string.
     */
    private int policyCounter = 0;

    /** Parse a Elbetix AuthZ Policy source string into a {@link PolicySet}. */
    public static PolicySet parse(String policyText) {
        CharStream input = CharStreams.fromString(policyText);
        AuthzPolicyLexer lexer = new AuthzPolicyLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        AuthzPolicyParser parser = new AuthzPolicyParser(tokens);

        List<String> errors = new ArrayList<>();
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(
                Recognizer<?, ?> r,
                Object sym,
                int line,
                int col,
                String msg,
                RecognitionException e
            ) {
                errors.add("line " + line + ":" + col + " " + msg);
            }
        };

        // Removing the default listeners stops messages from going to the console, so the errors
        // list is the only channel for them. Both recognizers must be rewired before parsing
        // starts.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);

        // The whole input is parsed before the error check, so one exception reports all syntax
        // errors at once instead of only the first.
        AuthzPolicyParser.PoliciesContext tree = parser.policies();
        if (!errors.isEmpty()) {
            throw new AuthzParseException("Parse errors:\n" + String.join("\n", errors));
        }

        // Building starts only after a clean parse, so the builder never sees a tree that the
        // parser had to recover.
        AuthzPolicyBuilder builder = new AuthzPolicyBuilder();
        return builder.buildPolicies(tree);
    }

    // ── Top-level ──────────────────────────────────────────────────────────

    private PolicySet buildPolicies(AuthzPolicyParser.PoliciesContext ctx) {
        List<Policy> staticPolicies = new ArrayList<>();
        List<Policy> templatePolicies = new ArrayList<>();

        // Policies are handled in source order, which sets both the default id numbers and the
        // order inside each of the two lists.
        for (AuthzPolicyParser.PolicyContext pc : ctx.policy()) {
            Policy policy = buildPolicy(pc);
            if (policy.isTemplate()) {
                templatePolicies.add(policy);
            } else {
                staticPolicies.add(policy);
            }
        }

        // Static policies go into the set first, in one call. Templates are then added one at a
        // time, and result is reassigned each time because addTemplate returns the set to keep
        // using.
        PolicySet result = PolicySet.of(staticPolicies);
        for (Policy t : templatePolicies) {
            result = result.addTemplate(t);
        }
        return result;
    }

    // ── Policy ─────────────────────────────────────────────────────────────

    private Policy buildPolicy(AuthzPolicyParser.PolicyContext ctx) {
        // Only the exact text "permit" gives PERMIT; any other effect token gives FORBID.
        Effect effect = ctx.effect().getText().equals("permit") ? Effect.PERMIT : Effect.FORBID;

        // Collect annotations
        String id = "policy" + (policyCounter++);
        Map<String, String> annotations = new LinkedHashMap<>();
        // Annotation keys keep their source order. If a key repeats, the later value replaces the
        // earlier one, and the key stays in its first position. An annotation without a string
        // value is stored as "".
        for (AuthzPolicyParser.AnnotationContext ann : ctx.annotation()) {
            String key = ann.IDENT().getText();
            String value = ann.STRING() != null ? unquote(ann.STRING().getText()) : "";
            annotations.put(key, value);
            // The id annotation is used only when it has a string value, and a later id annotation
            // wins over an earlier one.
            if (key.equals("id") && ann.STRING() != null) {
                id = unquote(ann.STRING().getText());
            }
        }

        // Scope
        Expr principalExpr = buildPrincipalScope(ctx.scope().principalScope());
        // Each scope builder returns Expr.val(true) when its part is unconstrained, so the
        // conjunction below needs no special cases.
        Expr actionExpr = buildActionScope(ctx.scope().actionScope());
        Expr resourceExpr = buildResourceScope(ctx.scope().resourceScope());

        // Conditions (when/unless)
        Expr conditionExpr = Expr.val(true);
        // The clauses fold onto a true seed in source order. With "when {a} unless {b}",
        // conditionExpr becomes and(and(true, a), not(b)).
        for (AuthzPolicyParser.ConditionContext cond : ctx.condition()) {
            Expr clauseExpr = buildExpr(cond.expr());
            // The clause kind is read from its first token, because the rule puts the when or
            // unless keyword first.
            if (cond.getStart().getText().equals("unless")) {
                clauseExpr = Expr.not(clauseExpr);
            }
            conditionExpr = Expr.and(conditionExpr, clauseExpr);
        }

        // Full condition = principal AND action AND resource AND conditions
        Expr fullCondition = Expr.and(principalExpr, Expr.and(actionExpr, Expr.and(resourceExpr, conditionExpr)));

        // The nesting is right-leaning. "permit(principal == User::"a", action, resource) when
        // {x};" builds and(principal == User::"a", and(true, and(true, and(true, x)))).
        return new Policy(new PolicyId(id), effect, fullCondition, Map.of(), annotations);
    }

    // ── Scope ──────────────────────────────────────────────────────────────

    private Expr buildPrincipalScope(AuthzPolicyParser.PrincipalScopeContext ctx) {
        // When the principal has no constraint it matches anything, so the scope is the constant
        // true.
        if (ctx.scopeConstraint() == null) {
            return Expr.val(true);
        }
        return buildScopeConstraint(Expr.principal(), ctx.scopeConstraint());
    }

    /**
     * Does the same as the principal version for the action, but its constraint can also be a
     * list, so it goes to buildActionConstraint.
     */
    private Expr buildActionScope(AuthzPolicyParser.ActionScopeContext ctx) {
        if (ctx.actionConstraint() == null) {
            return Expr.val(true);
        }
        return buildActionConstraint(ctx.actionConstraint());
    }

    private Expr buildResourceScope(AuthzPolicyParser.ResourceScopeContext ctx) {
        if (ctx.scopeConstraint() == null) {
            return Expr.val(true);
        }
        return buildScopeConstraint(Expr.resource(), ctx.scopeConstraint());
    }

    /**
     * Chooses the form from the first child token: "is", "==" or "in". A slot takes precedence
     * over an entity reference. For "principal in Group::"admins"", the result is in_(principal,
     * Group::"admins").
     */
    private Expr buildScopeConstraint(Expr variable, AuthzPolicyParser.ScopeConstraintContext ctx) {
        String firstToken = ctx.getChild(0).getText();

        // For "is User in ?principal" the variable appears in both conjuncts: and(is(variable,
        // User), in_(variable, slot)).
        if (firstToken.equals("is")) {
            // is path, optionally followed by a slot or an entity reference
            String typeName = buildPath(ctx.path());
            Expr isExpr = new Expr.Is(variable, new EntityType(typeName));
            if (ctx.slot() != null) {
                // is type in ?slot — variable must be IN the slot
                Expr slotExpr = buildSlotExpr(ctx.slot());
                return Expr.and(isExpr, Expr.in_(variable, slotExpr));
            }
            if (ctx.entityRef() != null) {
                // is type in Entity::"id" — variable must be IN that specific entity
                EntityUID entityUid = buildEntityRef(ctx.entityRef());
                return Expr.and(isExpr, Expr.in_(variable, Expr.val(entityUid)));
            }
            return isExpr;
        }

        // Any first token other than "==" is treated as "in" here and in the entity branch below.
        if (ctx.slot() != null) {
            // == slot | in slot
            Expr slotExpr = buildSlotExpr(ctx.slot());
            if (firstToken.equals("==")) {
                return Expr.eq(variable, slotExpr);
            }
            // "in"
            return Expr.in_(variable, slotExpr);
        }

        // == entityRef | in entityRef
        EntityUID entityUid = buildEntityRef(ctx.entityRef());
        // The entity reference becomes a literal value, so the comparison happens against a
        // constant UID.
        Expr entityExpr = Expr.val(entityUid);
        if (firstToken.equals("==")) {
            return Expr.eq(variable, entityExpr);
        }
        return Expr.in_(variable, entityExpr);
    }

    private Expr buildSlotExpr(AuthzPolicyParser.SlotContext slotCtx) {
        // slot: '?' 'principal' | '?' 'resource'  (keywords — IDENT child is not accessible)
        String slotName = slotCtx.getChild(1).getText(); // 0='?', 1=keyword text
        // Only the two slot names are accepted. Any other name becomes a parse error rather than a
        // slot.
        SlotId id =
            switch (slotName) {
                case "principal" -> SlotId.PRINCIPAL;
                case "resource" -> SlotId.RESOURCE;
                default -> throw new AuthzParseException("Unknown slot: ?" + slotName);
            };
        return new Expr.Slot(id);
    }

    private Expr buildActionConstraint(AuthzPolicyParser.ActionConstraintContext ctx) {
        // A single entity reference allows both "==" and "in". A list (below) always means in
        // against a set.
        if (ctx.entityRef() != null) {
            EntityUID uid = buildEntityRef(ctx.entityRef());
            Expr actionExpr = Expr.action();
            if (ctx.getChild(0).getText().equals("==")) {
                return Expr.eq(actionExpr, Expr.val(uid));
            }
            // "in" single action
            return Expr.in_(actionExpr, Expr.val(uid));
        }

        // entityRefList: [e1, e2, ...]
        if (ctx.entityRefList() != null) {
            List<AuthzPolicyParser.EntityRefContext> refs = ctx.entityRefList().entityRef();
            // An empty list such as "action in []" can never match, so it builds the constant
            // false instead of in against an empty set.
            if (refs.isEmpty()) {
                return Expr.val(false);
            }
            // Build: action in [e1, e2, ...]
            List<Expr> elements = new ArrayList<>();
            for (AuthzPolicyParser.EntityRefContext ref : refs) {
                elements.add(Expr.val(buildEntityRef(ref)));
            }
            // "action in [Action::"read", Action::"write"]" becomes in_(action,
            // SetExpr[Action::"read", Action::"write"]), with each element a literal UID.
            return Expr.in_(Expr.action(), new Expr.SetExpr(elements));
        }

        // This is reached when there is an action constraint but neither an entity nor a list, and
        // it leaves the action unconstrained.
        return Expr.val(true);
    }

    /**
     * The type is the joined path, and the id is the unescaped string literal. Ns::User::"alice"
     * gives type "Ns::User" and id "alice".
     */
    private EntityUID buildEntityRef(AuthzPolicyParser.EntityRefContext ctx) {
        String type = buildPath(ctx.path());
        String id = unquote(ctx.STRING().getText());
        return new EntityUID(type, id);
    }

    private String buildPath(AuthzPolicyParser.PathContext ctx) {
        List<TerminalNode> idents = ctx.IDENT();
        // A single identifier skips the StringBuilder. Longer paths join with "::", so [Ns, User]
        // gives "Ns::User".
        if (idents.size() == 1) {
            return idents.get(0).getText();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idents.size(); i++) {
            if (i > 0) sb.append("::");
            sb.append(idents.get(i).getText());
        }
        return sb.toString();
    }

    // ── Expressions ────────────────────────────────────────────────────────

    private Expr buildExpr(AuthzPolicyParser.ExprContext ctx) {
        // The if-then-else takes its three subexpressions positionally: test, then, else.
        if (ctx instanceof AuthzPolicyParser.IfThenElseContext ite) {
            Expr test = buildExpr(ite.expr(0));
            Expr then = buildExpr(ite.expr(1));
            Expr else_ = buildExpr(ite.expr(2));
            return new Expr.If(test, then, else_);
        }
        if (ctx instanceof AuthzPolicyParser.OrExprContext oe) {
            return buildOr(oe.or());
        }
        // Reached only for an expr alternative that neither branch above handles.
        throw new AuthzParseException("Unknown expr context: " + ctx.getClass().getSimpleName());
    }

    /**
     * The rule guarantees at least one and operand. "a || b || c" folds to or(or(a, b), c).
     */
    private Expr buildOr(AuthzPolicyParser.OrContext ctx) {
        List<AuthzPolicyParser.AndContext> ands = ctx.and();
        Expr result = buildAnd(ands.get(0));
        for (int i = 1; i < ands.size(); i++) {
            result = Expr.or(result, buildAnd(ands.get(i)));
        }
        return result;
    }

    /**
     * Works like buildOr, so "a && b && c" becomes and(and(a, b), c).
     */
    private Expr buildAnd(AuthzPolicyParser.AndContext ctx) {
        List<AuthzPolicyParser.RelationContext> relations = ctx.relation();
        Expr result = buildRelation(relations.get(0));
        for (int i = 1; i < relations.size(); i++) {
            result = Expr.and(result, buildRelation(relations.get(i)));
        }
        return result;
    }

    private Expr buildRelation(AuthzPolicyParser.RelationContext ctx) {
        if (ctx instanceof AuthzPolicyParser.ComparisonRelationContext cmp) {
            Expr left = buildAdd(cmp.add(0));
            Expr right = buildAdd(cmp.add(1));
            String op = cmp.relOp().getText();
            return switch (op) {
                case "==" -> Expr.eq(left, right);
                // There is no not-equal node; "!=" is expressed as not(eq).
                case "!=" -> Expr.not(Expr.eq(left, right));
                case "<" -> new Expr.BinaryApp(BinaryOp.LESS, left, right);
                case "<=" -> new Expr.BinaryApp(BinaryOp.LESS_EQ, left, right);
                // The greater-than operators reuse the two less-than nodes through negation: "a >=
                // b" is not(a < b), and "a > b" is not(a <= b).
                case ">=" -> Expr.not(new Expr.BinaryApp(BinaryOp.LESS, left, right));
                case ">" -> Expr.not(new Expr.BinaryApp(BinaryOp.LESS_EQ, left, right));
                // "in" here works on any two add expressions. This is unlike the scope, where the
                // right side is limited to an entity or a slot.
                case "in" -> Expr.in_(left, right);
                default -> throw new AuthzParseException("Unknown relOp: " + op);
            };
        }
        if (ctx instanceof AuthzPolicyParser.HasRelationContext has) {
            Expr expr = buildAdd(has.add());
            // An attribute name may be written as an identifier or as a quoted string. Both give
            // the same hasAttr node, and the string form is unescaped first.
            if (has.IDENT() != null) {
                return Expr.hasAttr(expr, has.IDENT().getText());
            }
            String attr = unquote(has.STRING().getText());
            return Expr.hasAttr(expr, attr);
        }
        if (ctx instanceof AuthzPolicyParser.LikeRelationContext like) {
            Expr expr = buildAdd(like.add());
            // The pattern text is passed without its quotes to buildPattern, which also turns
            // invalid patterns into parse errors.
            return new Expr.Like(expr, buildPattern(like.STRING().getText()));
        }
        if (ctx instanceof AuthzPolicyParser.IsRelationContext is) {
            Expr expr = buildAdd(is.add(0));
            String typeName = buildPath(is.path());
            Expr isExpr = new Expr.Is(expr, new EntityType(typeName));
            // With a second add operand, "x is User in g" becomes and(is(x, User), in_(x, g)),
            // with the same x node in both conjuncts.
            if (is.add().size() > 1) {
                // expr is typeName in addExpr
                Expr inTarget = buildAdd(is.add(1));
                return Expr.and(isExpr, Expr.in_(expr, inTarget));
            }
            return isExpr;
        }
        // A relation with no operator passes its single add operand straight through.
        if (ctx instanceof AuthzPolicyParser.AddRelationContext ar) {
            return buildAdd(ar.add());
        }
        throw new AuthzParseException("Unknown relation: " + ctx.getClass().getSimpleName());
    }

    private Expr buildAdd(AuthzPolicyParser.AddContext ctx) {
        List<AuthzPolicyParser.MultContext> mults = ctx.mult();
        Expr result = buildMult(mults.get(0));
        for (int i = 1; i < mults.size(); i++) {
            // Children alternate mult, operator, mult, so the operator before the i-th mult sits
            // at child 2i-1. For "a - b + c" the children are [a, -, b, +, c], and the loop reads
            // child 1 "-" and then child 3 "+", folding left into ((a - b) + c).
            String op = ctx.getChild(i * 2 - 1).getText();
            Expr right = buildMult(mults.get(i));
            result =
                switch (op) {
                    case "+" -> new Expr.BinaryApp(BinaryOp.ADD, result, right);
                    case "-" -> new Expr.BinaryApp(BinaryOp.SUB, result, right);
                    default -> throw new AuthzParseException("Unknown addOp: " + op);
                };
        }
        return result;
    }

    /**
     * Each operator between unaries is built as MUL. The operator tokens are never read, so "a * b
     * * c" gives MUL(MUL(a, b), c).
     */
    private Expr buildMult(AuthzPolicyParser.MultContext ctx) {
        List<AuthzPolicyParser.UnaryContext> unaries = ctx.unary();
        Expr result = buildUnary(unaries.get(0));
        for (int i = 1; i < unaries.size(); i++) {
            result = new Expr.BinaryApp(BinaryOp.MUL, result, buildUnary(unaries.get(i)));
        }
        return result;
    }

    private Expr buildUnary(AuthzPolicyParser.UnaryContext ctx) {
        // Negation recurses, so "!!x" becomes not(not(x)).
        if (ctx instanceof AuthzPolicyParser.NotUnaryContext not) {
            return Expr.not(buildUnary(not.unary()));
        }
        // Recursing first means nested minus signs fold from the inside. "--5" gives Lit(-5) first
        // and then Lit(5).
        if (ctx instanceof AuthzPolicyParser.NegUnaryContext neg) {
            Expr inner = buildUnary(neg.unary());
            // Handle -9223372036854775808: the positive literal 9223372036854775808
            // overflows long and is built as an Error. After negation here, we need Long.MIN_VALUE.
            if (inner instanceof Expr.Error err && err.message().startsWith("integer overflow:")) {
                // Extract the number and try to parse as negative
                String numStr = err.message().substring("integer overflow: ".length()).trim();
                try {
                    long value = Long.parseLong("-" + numStr);
                    return Expr.val(value);
                } catch (NumberFormatException ignored) {
                    // fall through to normal negation
                }
            }
            // Negate long literals directly; negating Long.MIN_VALUE overflows.
            if (inner instanceof Expr.Lit lit && lit.value() instanceof Value.LongValue lv) {
                // This case arises from "-(-9223372036854775808)": the inner negation yields
                // Long.MIN_VALUE, and the outer one cannot represent the result.
                if (lv.value() == Long.MIN_VALUE) {
                    // -Long.MIN_VALUE would overflow; represent as error
                    return new Expr.Error("integer overflow");
                }
                return Expr.val(-lv.value());
            }
            // Operands that are not long literals, such as "-x", are negated when the expression
            // is evaluated, not while building.
            return new Expr.UnaryApp(UnaryOp.NEG, inner);
        }
        if (ctx instanceof AuthzPolicyParser.MemberUnaryContext mu) {
            return buildMember(mu.member());
        }
        throw new AuthzParseException("Unknown unary: " + ctx.getClass().getSimpleName());
    }

    /**
     * Accessors apply left to right to the running result. For a.b["c"].contains(x), the result is
     * CONTAINS(getAttr(getAttr(a, "b"), "c"), x).
     */
    private Expr buildMember(AuthzPolicyParser.MemberContext ctx) {
        Expr result = buildPrimary(ctx.primary());
        for (AuthzPolicyParser.AccessContext acc : ctx.access()) {
            // Field access and index access give the same getAttr node, so a.b and a["b"] are the
            // same thing.
            if (acc instanceof AuthzPolicyParser.FieldAccessContext fa) {
                result = Expr.getAttr(result, fa.IDENT().getText());
            } else if (acc instanceof AuthzPolicyParser.MethodCallContext mc) {
                String method = mc.IDENT().getText();
                List<Expr> args = new ArrayList<>();
                // The receiver always comes first in the argument list. methodToExpr relies on
                // this when it reads args[0] and args[1].
                args.add(result); // receiver as first arg
                if (mc.exprList() != null) {
                    for (AuthzPolicyParser.ExprContext e : mc.exprList().expr()) {
                        args.add(buildExpr(e));
                    }
                }
                result = methodToExpr(method, args);
            } else if (acc instanceof AuthzPolicyParser.IndexAccessContext ia) {
                // The index key is an unescaped string literal, so a["x y"] can reach attribute
                // names that are not valid identifiers.
                String key = unquote(ia.STRING().getText());
                result = Expr.getAttr(result, key);
            }
        }
        return result;
    }

    private Expr methodToExpr(String method, List<Expr> args) {
        // receiver is args[0], rest are method args
        Expr receiver = args.get(0);
        // The binary methods read args[1], so a call without an argument is a parse error.
        if (args.size() < 2 && Set.of("contains", "containsAll", "containsAny", "getTag", "hasTag").contains(method)) {
            throw new AuthzParseException(method + "() expects an argument");
        }
        // Only the first method argument is read for the built-in binary methods, and isEmpty
        // reads only the receiver. Names not in this list become extension calls that keep the
        // receiver as their first argument, so ip.isInRange(r) becomes ExtensionCall("isInRange",
        // [ip, r]).
        return switch (method) {
            case "contains" -> new Expr.BinaryApp(BinaryOp.CONTAINS, receiver, args.get(1));
            case "containsAll" -> new Expr.BinaryApp(BinaryOp.CONTAINS_ALL, receiver, args.get(1));
            case "containsAny" -> new Expr.BinaryApp(BinaryOp.CONTAINS_ANY, receiver, args.get(1));
            case "isEmpty" -> new Expr.UnaryApp(UnaryOp.IS_EMPTY, receiver);
            case "getTag" -> new Expr.BinaryApp(BinaryOp.GET_TAG, receiver, args.get(1));
            case "hasTag" -> new Expr.BinaryApp(BinaryOp.HAS_TAG, receiver, args.get(1));
            default -> new Expr.ExtensionCall(method, args);
        };
    }

    private Expr buildPrimary(AuthzPolicyParser.PrimaryContext ctx) {
        if (ctx instanceof AuthzPolicyParser.TrueLitContext) {
            return Expr.val(true);
        }
        if (ctx instanceof AuthzPolicyParser.FalseLitContext) {
            return Expr.val(false);
        }
        if (ctx instanceof AuthzPolicyParser.NumberLitContext nl) {
            try {
                // NUMBER text carries no sign, so a negative value is built only through NegUnary.
                long value = Long.parseLong(nl.NUMBER().getText());
                return Expr.val(value);
            } catch (NumberFormatException e) {
                // Overflow gives an Error node instead of an exception, and the message prefix is
                // what buildUnary matches to recover Long.MIN_VALUE.
                return new Expr.Error("integer overflow: " + nl.NUMBER().getText());
            }
        }
        if (ctx instanceof AuthzPolicyParser.StringLitContext sl) {
            return Expr.val(unquote(sl.STRING().getText()));
        }
        // Entity references in expressions become constant UIDs, the same way as in the scope.
        if (ctx instanceof AuthzPolicyParser.EntityRefPrimaryContext erc) {
            EntityUID uid = buildEntityRef(erc.entityRef());
            return Expr.val(uid);
        }
        if (ctx instanceof AuthzPolicyParser.PrincipalVarContext) {
            return Expr.principal();
        }
        if (ctx instanceof AuthzPolicyParser.ActionVarContext) {
            return Expr.action();
        }
        if (ctx instanceof AuthzPolicyParser.ResourceVarContext) {
            return Expr.resource();
        }
        if (ctx instanceof AuthzPolicyParser.ContextVarContext) {
            return Expr.context();
        }
        if (ctx instanceof AuthzPolicyParser.FunctionCallContext fc) {
            // Function names may be namespaced. The path is joined with "::", and unlike method
            // calls there is no receiver, so args holds only the written arguments in order.
            String name = buildPath(fc.path());
            List<Expr> args = new ArrayList<>();
            if (fc.exprList() != null) {
                for (AuthzPolicyParser.ExprContext e : fc.exprList().expr()) {
                    args.add(buildExpr(e));
                }
            }
            return new Expr.ExtensionCall(name, args);
        }
        // A bare name or path that is not one of the four variables cannot be resolved, so parsing
        // stops with the joined path in the message.
        if (ctx instanceof AuthzPolicyParser.VarOrNameContext vnc) {
            // A plain identifier in expression position is rejected.
            String name = buildPath(vnc.path());
            throw new AuthzParseException("Unexpected identifier in expression position: " + name);
        }
        if (ctx instanceof AuthzPolicyParser.SlotPrimaryContext sp) {
            // Same mapping as buildSlotExpr: only ?principal and ?resource are accepted.
            String slotName = sp.slot().getChild(1).getText(); // 0='?', 1=keyword text
            SlotId id =
                switch (slotName) {
                    case "principal" -> SlotId.PRINCIPAL;
                    case "resource" -> SlotId.RESOURCE;
                    default -> throw new AuthzParseException("Unknown slot: ?" + slotName);
                };
            return new Expr.Slot(id);
        }
        // Parentheses only group. No node is kept for them, and the inner expr is returned
        // directly.
        if (ctx instanceof AuthzPolicyParser.ParenExprContext pe) {
            return buildExpr(pe.expr());
        }
        if (ctx instanceof AuthzPolicyParser.SetLitContext sl) {
            // "[]" has no exprList child, so it is given an empty SetExpr directly.
            if (sl.exprList() == null) {
                return new Expr.SetExpr(List.of());
            }
            List<Expr> elements = new ArrayList<>();
            for (AuthzPolicyParser.ExprContext e : sl.exprList().expr()) {
                elements.add(buildExpr(e));
            }
            return new Expr.SetExpr(elements);
        }
        if (ctx instanceof AuthzPolicyParser.RecordLitContext rl) {
            // "{}" likewise gives an empty RecordExpr without going through the loop.
            if (rl.recordEntries() == null) {
                return new Expr.RecordExpr(Map.of());
            }
            // Field order follows the source. A repeated key keeps its first position but takes
            // the later value.
            Map<String, Expr> fields = new LinkedHashMap<>();
            for (AuthzPolicyParser.RecordEntryContext re : rl.recordEntries().recordEntry()) {
                String key;
                if (re.IDENT() != null) {
                    key = re.IDENT().getText();
                } else {
                    key = unquote(re.STRING().getText());
                }
                fields.put(key, buildExpr(re.expr()));
            }
            return new Expr.RecordExpr(fields);
        }
        // Reached for any primary alternative not matched above.
        throw new AuthzParseException("Unknown primary: " + ctx.getClass().getSimpleName());
    }

    private static WildcardPattern buildPattern(String quotedToken) {
        // Only the surrounding quotes are removed. Unlike unquote, the text is not unescaped, so
        // backslashes reach WildcardPattern unchanged. A token shorter than two characters is
        // passed as it is.
        String source = quotedToken.length() < 2 ? quotedToken : quotedToken.substring(1, quotedToken.length() - 1);
        try {
            return new WildcardPattern(source);
        } catch (IllegalArgumentException e) {
            // An invalid pattern becomes a parse error with the pattern's own message, so callers
            // only need to handle AuthzParseException.
            throw new AuthzParseException(e.getMessage());
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static String unquote(String s) {
        try {
            // The first and last characters are assumed to be the quotes and are removed before
            // unescaping. For a token "\"a\\nb\"", the unescaper receives a\nb.
            return AuthzStrings.unescape(s.substring(1, s.length() - 1));
        } catch (IllegalArgumentException e) {
            // A bad escape sequence is reported as a parse error, with the original exception kept
            // as its cause.
            throw new AuthzParseException(e.getMessage(), e);
        }
    }
}
