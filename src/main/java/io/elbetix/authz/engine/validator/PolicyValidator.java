/*
 * Checks authorization policy conditions against an AuthzSchema by walking each condition's
 * expression tree, inferring a type for every node, and collecting errors and warnings instead of
 * throwing. validate checks one policy under one named action. validateAll first picks the schema
 * actions a policy can apply to from its action == and action in literals, following memberOf
 * chains. It then narrows principal and resource types by top-level `is` tests and checks the
 * condition once for each action that remains. inferType is the recursive core: it dispatches on
 * the node kind, passes binary, extension-call and attribute nodes to helpers, and reports operand
 * mismatches through the check helpers, where AnyType acts as a wildcard every check accepts. The
 * schema is the only instance state, and each call builds its own diagnostic lists.
 */
package io.elbetix.authz.engine.validator;

import io.elbetix.authz.engine.ast.BinaryOp;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.ast.Var;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.schema.ActionSchema;
import io.elbetix.authz.engine.schema.AuthzSchema;
import io.elbetix.authz.engine.schema.EntityTypeSchema;
import io.elbetix.authz.engine.schema.SchemaType;
import io.elbetix.authz.engine.schema.ValidationDiagnostic;
import io.elbetix.authz.engine.value.Value;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Static policy validator and type inference engine.
 * <p>
 * Validates policies for type correctness and schema conformance.
 * Two levels:
 * <ol>
 *   <li><b>Scope validation (strict)</b>: {@link #validate(Policy, String)}
 *       errors if the action is unknown</li>
 *   <li><b>Type inference + condition checking</b>: walks the AST
 *       inferring types, verifying entity types, attribute existence,
 *       optional attribute guards, and record field safety</li>
 * </ol>
 */
public final class PolicyValidator {

    /**
     * Source of actions, entity types and attribute schemas; set once in the constructor and only
     * read afterwards.
     */
    private final AuthzSchema schema;

    /**
     * Creates a validator for the given schema.
     *
     * @param schema the schema to validate against
     */
    public PolicyValidator(AuthzSchema schema) {
        // A null schema fails here with NullPointerException, not later inside a validation call.
        this.schema = Objects.requireNonNull(schema);
    }

    /**
     * Validates a single policy against a specific action.
     *
     * @param policy the policy to validate
     * @param actionName the action the policy applies to
     * @return a result containing any errors or warnings
     */
    public ValidationResult validate(Policy policy, String actionName) {
        // Resolve the action schema
        ActionSchema action = schema.getAction(actionName);
        // An unknown action yields exactly one error and the condition is never walked, so no type
        // diagnostics come with it.
        if (action == null) {
            return new ValidationResult(List.of(
                    ValidationDiagnostic.error("Unknown action: " + actionName)));
        }

        // The environment is built from the action alone; unlike validateAll, no `is` constraints
        // from the policy narrow the principal or resource types here.
        TypeEnvironment env = new TypeEnvironment(schema, action);
        List<ValidationDiagnostic> diagnostics = new ArrayList<>();
        // The inferred type of the condition itself is discarded; only the diagnostics added
        // during the walk are returned.
        inferType(policy.condition(), env, diagnostics);
        return new ValidationResult(diagnostics);
    }

    /**
     * Validates all policies in a policy set against all applicable actions.
     *
     * @param policySet the policy set to validate
     * @return a result containing all errors and warnings
     */
    public ValidationResult validateAll(PolicySet policySet) {
        // Diagnostics from all policies and actions, in the order they were first found, after
        // deduplication.
        List<ValidationDiagnostic> allDiags = new ArrayList<>();
        // Keys already reported, built from policy id, level and message; shared across all
        // policies in the set.
        Set<String> seen = new HashSet<>();

        for (Policy policy : policySet) {
            // Action UIDs named by top-level action == or action in [...] literals; empty when the
            // condition names none.
            Set<EntityUID> constrainedActions = extractConstrainedActions(policy.condition());
            var actionsToCheck = constrainedActions.isEmpty()
                    ? schema.actions().entrySet()
                    : constrainedBy(constrainedActions);
            // If the named actions match nothing in the schema, every action is checked instead of
            // none, so the condition is still type checked.
            if (actionsToCheck.isEmpty()) actionsToCheck = schema.actions().entrySet();

            // Extract scope constraints for principal and resource
            Set<String> scopePrincipalTypes = extractScopeIsTypes(policy.condition(), Var.PRINCIPAL);
            Set<String> scopeResourceTypes = extractScopeIsTypes(policy.condition(), Var.RESOURCE);

            for (var action : actionsToCheck) {
                ActionSchema as = action.getValue();

                // Example: an action applying to principals {User, Group} with `principal is User`
                // in the policy gives {User}; with no `is` test the action's own set is kept.
                Set<String> effectivePrincipalTypes = intersectOrKeep(as.appliesTo_principalTypes(), scopePrincipalTypes);
                Set<String> effectiveResourceTypes = intersectOrKeep(as.appliesTo_resourceTypes(), scopeResourceTypes);

                // Skip if action cannot satisfy the policy scope
                if (effectivePrincipalTypes.isEmpty() || effectiveResourceTypes.isEmpty()) continue;

                // Reached only when both sets are non-empty: a scope `is` type the action does not
                // apply to leaves an empty set, and the action is skipped with no diagnostics.
                TypeEnvironment env = new TypeEnvironment(
                        schema, as, effectivePrincipalTypes, effectiveResourceTypes);
                List<ValidationDiagnostic> policyDiags = new ArrayList<>();
                inferType(policy.condition(), env, policyDiags);

                for (ValidationDiagnostic d : policyDiags) {
                    // The same diagnostic raised under several actions is reported once per
                    // policy; the same message under two different policy ids is kept twice.
                    String key = policy.id() + ":" + d.level() + ":" + d.message();
                    if (seen.add(key)) {
                        allDiags.add(d);
                    }
                }
            }
        }

        return new ValidationResult(allDiags);
    }

    /**
     * Returns the action's set itself, not a copy, when the scope has no constraint; otherwise a
     * new set holding only the types in both. An empty result means the action and the scope share
     * no type.
     */
    private static Set<String> intersectOrKeep(Set<String> actionSet, Set<String> scopeSet) {
        if (scopeSet.isEmpty()) return actionSet; // no scope constraint
        Set<String> result = new HashSet<>(actionSet);
        result.retainAll(scopeSet);
        return result;
    }

    /**
     * Extracts the set of entity type names from {@code principal is T} or
     * {@code resource is T} in the AST. This does not expand entity hierarchies —
     * it returns exactly what the policy declares.
     */
    private Set<String> extractScopeIsTypes(Expr expr, Var variable) {
        Set<String> names = new HashSet<>();
        collectScopeIsTypes(expr, variable, names);
        return names;
    }

    /**
     * Descends only through &&, so an `is` test nested under ||, ! or if contributes nothing.
     * Several `is` tests for the same variable are unioned: `principal is A && principal is B`
     * gives {A, B}.
     */
    private void collectScopeIsTypes(Expr expr, Var variable, Set<String> names) {
        switch (expr) {
            // Matches only an `is` applied directly to the variable, not to an attribute of it.
            case Expr.Is is when is.expr() instanceof Expr.Var v && v.variable() == variable -> {
                names.add(is.entityType().name());
            }
            case Expr.And and -> {
                collectScopeIsTypes(and.left(), variable, names);
                collectScopeIsTypes(and.right(), variable, names);
            }
            default -> {}
        }
    }

    private Set<Map.Entry<EntityUID, ActionSchema>> constrainedBy(
            Set<EntityUID> constrained) {
        // Collects schema action entries whose UID, or any group reachable from it through
        // memberOf, appears among the constrained UIDs.
        Set<Map.Entry<EntityUID, ActionSchema>> matched = new HashSet<>();
        for (var entry : schema.actions().entrySet()) {
            if (isConstrained(entry.getKey(), constrained)) {
                matched.add(entry);
            }
        }
        return matched;
    }

    /**
     * Depth-first search up the memberOf graph, starting at the action itself. Example: if view is
     * memberOf read and the policy says action in [read], view is popped and not found, read is
     * pushed, then popped and found, so the result is true.
     */
    private boolean isConstrained(EntityUID action, Set<EntityUID> constrained) {
        Set<EntityUID> seen = new HashSet<>();
        Deque<EntityUID> pending = new ArrayDeque<>();
        pending.push(action);
        while (!pending.isEmpty()) {
            EntityUID current = pending.pop();
            // Skips UIDs already visited, so memberOf cycles or shared parents end the search
            // instead of repeating it.
            if (!seen.add(current)) continue;
            if (constrained.contains(current)) return true;
            ActionSchema s = schema.actions().get(current);
            // A memberOf parent that is not declared as an action in the schema is still matched
            // against the constrained set, but it has no parents of its own to follow.
            if (s != null) {
                pending.addAll(s.memberOf());
            }
        }
        return false;
    }

    private Set<EntityUID> extractConstrainedActions(Expr expr) {
        Set<EntityUID> actions = new HashSet<>();
        collectActions(expr, actions);
        return actions;
    }

    /**
     * Recognizes two shapes, each with the action variable on the left: equality with an entity
     * UID literal, and `in` with a set expression, taking only the entity UID literals in that
     * set. Like the scope collector it descends only through &&, so constraints under || or ! are
     * ignored.
     */
    private void collectActions(Expr expr, Set<EntityUID> names) {
        switch (expr) {
            case Expr.BinaryApp app when app.op() == BinaryOp.EQ
                    && app.arg1() instanceof Expr.Var v && v.variable() == Var.ACTION
                    && app.arg2() instanceof Expr.Lit lit
                    && lit.value() instanceof Value.EntityUIDValue uid -> names.add(uid.value());
            case Expr.BinaryApp app when app.op() == BinaryOp.IN
                    && app.arg1() instanceof Expr.Var v && v.variable() == Var.ACTION
                    && app.arg2() instanceof Expr.SetExpr setExpr -> {
                for (Expr elem : setExpr.elements()) {
                    if (elem instanceof Expr.Lit lit && lit.value() instanceof Value.EntityUIDValue uid) {
                        names.add(uid.value());
                    }
                }
            }
            case Expr.And and -> {
                collectActions(and.left(), names);
                collectActions(and.right(), names);
            }
            default -> {}
        }
    }

    // ── Type inference ──

    InferredType inferType(Expr expr, TypeEnvironment env, List<ValidationDiagnostic> diags) {
        // Package-private and recursive: every subexpression is visited, so diagnostics from all
        // parts are collected even after an error. Each case returns a type instead of failing,
        // and failure cases return AnyType so that parents checking the result stay silent.
        return switch (expr) {
            case Expr.Lit lit -> inferLiteralType(lit.value());
            case Expr.Var v -> switch (v.variable()) {
                case PRINCIPAL -> env.principalType();
                case ACTION -> env.actionType();
                case RESOURCE -> env.resourceType();
                case CONTEXT -> env.contextType();
            };
            // Slots and unknowns have no type until filled, so they are AnyType, which every check
            // helper accepts.
            case Expr.Slot s -> new InferredType.AnyType();
            case Expr.Unknown u -> new InferredType.AnyType();
            // An error node is reported and then treated as Any, so the rest of the tree is still
            // checked.
            case Expr.Error e -> {
                diags.add(ValidationDiagnostic.error("error node in AST: " + e.message()));
                yield new InferredType.AnyType();
            }
            case Expr.If ifExpr -> {
                InferredType testType = inferType(ifExpr.test(), env, diags);
                checkBool(testType, "if condition", diags);
                // Only the then-branch sees the test's guards; the else-branch runs when the test
                // is false, so it is typed with the outer environment.
                InferredType thenType = inferType(ifExpr.then(), env.guardedBy(ifExpr.test()), diags);
                InferredType elseType = inferType(ifExpr.else_(), env, diags);
                // The if's type is the join of both branches: Long and Any give Long, while Long
                // and String give an error and Any.
                yield joinTypes(thenType, elseType, "if-then-else branches", diags);
            }
            case Expr.And and -> {
                InferredType leftType = inferType(and.left(), env, diags);
                checkBool(leftType, "left operand of &&", diags);
                // The right side runs only where the left holds, so the left's has tests guard it.
                InferredType rightType = inferType(and.right(), env.guardedBy(and.left()), diags);
                checkBool(rightType, "right operand of &&", diags);
                yield new InferredType.BoolType();
            }
            case Expr.Or or -> {
                InferredType leftType = inferType(or.left(), env, diags);
                checkBool(leftType, "left operand of ||", diags);
                // Unlike &&, the right side of || runs when the left is false, so the left's has
                // tests do not guard it and the plain environment is used.
                InferredType rightType = inferType(or.right(), env, diags);
                checkBool(rightType, "right operand of ||", diags);
                yield new InferredType.BoolType();
            }
            case Expr.UnaryApp u -> {
                // The operand is inferred before the operator is examined, so its own diagnostics
                // come first.
                InferredType argType = inferType(u.arg(), env, diags);
                yield switch (u.op()) {
                    case NOT -> { checkBool(argType, "operand of !", diags); yield new InferredType.BoolType(); }
                    case NEG -> { checkLong(argType, "operand of -", diags); yield new InferredType.LongType(); }
                    case IS_EMPTY -> { checkSet(argType, "operand of isEmpty()", diags); yield new InferredType.BoolType(); }
                };
            }
            case Expr.BinaryApp bin -> inferBinaryType(bin, env, diags);
            case Expr.ExtensionCall ext -> inferExtensionCallType(ext, env, diags);
            case Expr.GetAttr ga -> inferGetAttrType(ga, env, diags);
            // Only the receiver is typed; the attribute name itself is not checked against the
            // schema here.
            case Expr.HasAttr ha -> { inferType(ha.expr(), env, diags); yield new InferredType.BoolType(); }
            case Expr.Like like -> {
                InferredType exprType = inferType(like.expr(), env, diags);
                checkString(exprType, "operand of like", diags);
                yield new InferredType.BoolType();
            }
            // The receiver is typed, but it is not checked to be an entity, and the named entity
            // type is not looked up in the schema.
            case Expr.Is is -> { inferType(is.expr(), env, diags); yield new InferredType.BoolType(); }
            case Expr.SetExpr set -> {
                InferredType elemType = null;
                // Heterogeneity is judged by class only, so entities of different types, or
                // extensions of different names, do not warn. An Any element is ignored: the
                // first typed element fixes elemType.
                for (Expr e : set.elements()) {
                    InferredType t = inferType(e, env, diags);
                    // Example: [1, "a"] fixes Long from the first element and warns about Long and
                    // String. With a slot followed by 1, the first element gives Any, and the Long
                    // then replaces it.
                    if (elemType == null || elemType instanceof InferredType.AnyType) {
                        elemType = t;
                    } else if (!elemType.getClass().equals(t.getClass())
                            && !(t instanceof InferredType.AnyType)) {
                        diags.add(ValidationDiagnostic.warning(
                                "set contains heterogeneous types: " + elemType + " and " + t));
                    }
                }
                // An empty set, or one whose elements are all Any, becomes a set of Any.
                yield new InferredType.SetType(elemType != null ? elemType : new InferredType.AnyType());
            }
            case Expr.RecordExpr rec -> {
                Map<String, InferredType> fields = new LinkedHashMap<>();
                for (var entry : rec.fields().entrySet()) {
                    fields.put(entry.getKey(), inferType(entry.getValue(), env, diags));
                }
                // A record expression has every field present, so no field is marked optional and
                // later access to its fields never warns.
                yield new InferredType.RecordType(fields, Set.of());
            }
        };
    }

    /** Known extension function return types. */
    private static final Map<String, InferredType> EXTENSION_RETURN_TYPES;

    /** Expected argument types for extension functions with known signatures. */
    private static final Map<String, List<InferredType>> EXTENSION_ARG_TYPES;

    static {
        // Keys are extension function names as they appear in calls; a name found in neither map
        // is accepted with any arguments and typed Any.
        EXTENSION_RETURN_TYPES = Map.ofEntries(
            // IP
            Map.entry("ip", new InferredType.ExtensionType("ipaddr")),
            Map.entry("isIpv4", new InferredType.BoolType()),
            Map.entry("isIpv6", new InferredType.BoolType()),
            Map.entry("isLoopback", new InferredType.BoolType()),
            Map.entry("isMulticast", new InferredType.BoolType()),
            Map.entry("isInRange", new InferredType.BoolType()),
            // Decimal
            Map.entry("decimal", new InferredType.ExtensionType("decimal")),
            Map.entry("lessThan", new InferredType.BoolType()),
            Map.entry("lessThanOrEqual", new InferredType.BoolType()),
            Map.entry("greaterThan", new InferredType.BoolType()),
            Map.entry("greaterThanOrEqual", new InferredType.BoolType()),
            // Datetime & Duration
            Map.entry("datetime", new InferredType.ExtensionType("datetime")),
            Map.entry("duration", new InferredType.ExtensionType("duration")),
            Map.entry("offset", new InferredType.ExtensionType("datetime")),
            Map.entry("durationSince", new InferredType.ExtensionType("duration")),
            Map.entry("toDate", new InferredType.ExtensionType("datetime")),
            Map.entry("toTime", new InferredType.ExtensionType("duration")),
            Map.entry("toMilliseconds", new InferredType.LongType()),
            Map.entry("toSeconds", new InferredType.LongType()),
            Map.entry("toMinutes", new InferredType.LongType()),
            Map.entry("toHours", new InferredType.LongType()),
            Map.entry("toDays", new InferredType.LongType())
        );
        // Each list gives the expected type of each argument in order and fixes the arity, except
        // for isInRange, which inferExtensionCallType handles as variadic. The extension names
        // here must match those produced by EXTENSION_RETURN_TYPES and inferLiteralType for the
        // equality checks to pass.
        EXTENSION_ARG_TYPES = Map.ofEntries(
            Map.entry("ip", List.of(new InferredType.StringType())),
            Map.entry("isIpv4", List.of(new InferredType.ExtensionType("ipaddr"))),
            Map.entry("isIpv6", List.of(new InferredType.ExtensionType("ipaddr"))),
            Map.entry("isLoopback", List.of(new InferredType.ExtensionType("ipaddr"))),
            Map.entry("isMulticast", List.of(new InferredType.ExtensionType("ipaddr"))),
            Map.entry("isInRange", List.of(new InferredType.ExtensionType("ipaddr"), new InferredType.ExtensionType("ipaddr"))),
            Map.entry("decimal", List.of(new InferredType.StringType())),
            Map.entry("lessThan", List.of(new InferredType.ExtensionType("decimal"), new InferredType.ExtensionType("decimal"))),
            Map.entry("lessThanOrEqual", List.of(new InferredType.ExtensionType("decimal"), new InferredType.ExtensionType("decimal"))),
            Map.entry("greaterThan", List.of(new InferredType.ExtensionType("decimal"), new InferredType.ExtensionType("decimal"))),
            Map.entry("greaterThanOrEqual", List.of(new InferredType.ExtensionType("decimal"), new InferredType.ExtensionType("decimal"))),
            Map.entry("datetime", List.of(new InferredType.StringType())),
            Map.entry("duration", List.of(new InferredType.StringType())),
            Map.entry("offset", List.of(new InferredType.ExtensionType("datetime"), new InferredType.ExtensionType("duration"))),
            Map.entry("durationSince", List.of(new InferredType.ExtensionType("datetime"), new InferredType.ExtensionType("datetime"))),
            Map.entry("toDate", List.of(new InferredType.ExtensionType("datetime"))),
            Map.entry("toTime", List.of(new InferredType.ExtensionType("datetime"))),
            Map.entry("toMilliseconds", List.of(new InferredType.ExtensionType("duration"))),
            Map.entry("toSeconds", List.of(new InferredType.ExtensionType("duration"))),
            Map.entry("toMinutes", List.of(new InferredType.ExtensionType("duration"))),
            Map.entry("toHours", List.of(new InferredType.ExtensionType("duration"))),
            Map.entry("toDays", List.of(new InferredType.ExtensionType("duration")))
        );
    }

    private InferredType inferExtensionCallType(
            Expr.ExtensionCall ext, TypeEnvironment env,
            List<ValidationDiagnostic> diags) {
        String fn = ext.functionName();

        // Infer argument types
        List<InferredType> argTypes = new ArrayList<>();
        // All arguments are inferred first, even when the arity is wrong, so errors inside them
        // are still reported.
        for (Expr arg : ext.args()) {
            argTypes.add(inferType(arg, env, diags));
        }

        // Validate argument types if we have expected types for this function
        List<InferredType> expectedArgs = EXTENSION_ARG_TYPES.get(fn);
        if (expectedArgs != null) {
            // isInRange accepts two or more ipaddr arguments; its entry in EXTENSION_ARG_TYPES
            // only lets the code into this branch, and the entry's length is not used.
            boolean isVariadic = "isInRange".equals(fn);
            if (isVariadic) {
                // Example: a single argument yields one arity error and no per-argument checks;
                // three ipaddr arguments pass.
                if (argTypes.size() < 2) {
                    diags.add(ValidationDiagnostic.error(
                            "extension function " + fn + " expects at least 2 argument(s), got "
                                    + argTypes.size()));
                } else {
                    // Check all args are ipaddr
                    InferredType ipType = new InferredType.ExtensionType("ipaddr");
                    for (int i = 0; i < argTypes.size(); i++) {
                        InferredType actual = argTypes.get(i);
                        // Any arguments are skipped, so unknown or untyped inputs never raise a
                        // type error.
                        if (actual instanceof InferredType.AnyType) continue;
                        // The extension name is compared too, so a decimal or datetime argument
                        // fails the ipaddr check.
                        if (!ipType.equals(actual)) {
                            diags.add(ValidationDiagnostic.error(
                                    "extension function " + fn + " argument " + i + ": expected "
                                            + ipType + ", got " + actual));
                        }
                    }
                }
            } else {
                // On an arity mismatch only one error is added; the per-argument checks run only
                // when the counts agree.
                if (argTypes.size() != expectedArgs.size()) {
                    diags.add(ValidationDiagnostic.error(
                            "extension function " + fn + " expects " + expectedArgs.size()
                                    + " argument(s), got " + argTypes.size()));
                } else {
                    for (int i = 0; i < expectedArgs.size(); i++) {
                        InferredType expected = expectedArgs.get(i);
                        InferredType actual = argTypes.get(i);
                        if (actual instanceof InferredType.AnyType) continue;
                        // Compared as above: an ExtensionType argument must carry the
                        // parameter's extension name.
                        if (!expected.equals(actual)) {
                            diags.add(ValidationDiagnostic.error(
                                    "extension function " + fn + " argument " + i + ": expected "
                                            + expected + ", got " + actual));
                        }
                    }
                }
            }
        }

        // Return the known type, or Any if unknown
        InferredType returnType = EXTENSION_RETURN_TYPES.get(fn);
        // A known function yields its fixed return type even if its arguments were wrong, so
        // enclosing expressions are still checked against that type.
        return returnType != null ? returnType : new InferredType.AnyType();
    }

    private InferredType inferBinaryType(Expr.BinaryApp bin, TypeEnvironment env,
                                          List<ValidationDiagnostic> diags) {
        // Both operands are inferred before the operator is chosen, so diagnostics inside either
        // side are reported for every operator, including those that check nothing.
        InferredType left = inferType(bin.arg1(), env, diags);
        InferredType right = inferType(bin.arg2(), env, diags);

        return switch (bin.op()) {
            case EQ -> new InferredType.BoolType(); // equality works on any type
            case LESS, LESS_EQ -> {
                checkComparable(left, "left operand of comparison", diags);
                checkComparable(right, "right operand of comparison", diags);
                yield new InferredType.BoolType();
            }
            case ADD, SUB, MUL -> {
                checkLong(left, "left operand of arithmetic", diags);
                checkLong(right, "right operand of arithmetic", diags);
                yield new InferredType.LongType();
            }
            case IN -> {
                // left must be Entity
                checkEntity(left, "left operand of in", diags);
                // right can be Entity or Set — no additional check needed
                yield new InferredType.BoolType();
            }
            case CONTAINS -> {
                // Only the receiver is checked; the argument's type is not compared with the set's
                // element type.
                checkSet(left, "receiver of contains", diags);
                yield new InferredType.BoolType();
            }
            case CONTAINS_ALL, CONTAINS_ANY -> {
                checkSet(left, "receiver of " + bin.op().name(), diags);
                checkSet(right, "argument of " + bin.op().name(), diags);
                yield new InferredType.BoolType();
            }
            // Tag values have no schema type here, so reading one gives Any, which every check
            // accepts.
            case GET_TAG -> new InferredType.AnyType();
            case HAS_TAG -> new InferredType.BoolType();
        };
    }

    /**
     * Resolves attribute types from the schema for entities and from the inferred fields for
     * records. Each failing case reports and returns Any, so enclosing checks do not repeat the
     * error.
     */
    private InferredType inferGetAttrType(Expr.GetAttr ga, TypeEnvironment env,
                                           List<ValidationDiagnostic> diags) {
        InferredType receiverType = inferType(ga.expr(), env, diags);
        String attr = ga.attr();

        // Determine the receiver's attribute schema and entity type name
        if (receiverType instanceof InferredType.EntityType et) {
            EntityTypeSchema ets = env.schema().getEntityType(et.name());
            // An entity type missing from the schema gets the same message as a missing attribute.
            if (ets == null) {
                diags.add(ValidationDiagnostic.error(
                        "attribute '" + attr + "' does not exist on entity type " + et.name()));
                return new InferredType.AnyType();
            }
            SchemaType.AttributeSchema as = ets.attributes().get(attr);
            if (as == null) {
                diags.add(ValidationDiagnostic.error(
                        "attribute '" + attr + "' does not exist on entity type " + et.name()));
                return new InferredType.AnyType();
            }
            // An optional attribute gives a warning, not an error, and only when the environment
            // built from enclosing && or if tests does not guard this access.
            if (!as.required() && !env.isGuarded(ga)) {
                diags.add(ValidationDiagnostic.warning(
                        "accessing optional attribute '" + attr + "' on " + et.name()
                                + " without a hasAttr guard"));
            }
            // The attribute's declared schema type becomes the result, whether or not the optional
            // warning was added.
            return InferredType.fromSchemaType(as.type());
        }

        if (receiverType instanceof InferredType.RecordType rt) {
            InferredType fieldType = rt.attributes().get(attr);
            // Example: {a: 1}.b fails here with a missing-field error and yields Any.
            if (fieldType == null) {
                diags.add(ValidationDiagnostic.error(
                        "record does not have field '" + attr + "'"));
                return new InferredType.AnyType();
            }
            if (rt.optionalAttrs().contains(attr) && !env.isGuarded(ga)) {
                diags.add(ValidationDiagnostic.warning(
                        "accessing optional field '" + attr + "' without a has guard"));
            }
            return fieldType;
        }

        // An untyped receiver gives an untyped result with no error, so one unknown value does not
        // set off a chain of errors.
        if (receiverType instanceof InferredType.AnyType) {
            return new InferredType.AnyType();
        }

        // Any other receiver, such as a Long, String, Bool, Set or extension value, cannot have
        // attributes.
        diags.add(ValidationDiagnostic.error(
                "cannot access attribute '" + attr + "' on type " + receiverType));
        return new InferredType.AnyType();
    }

    private InferredType inferLiteralType(Value value) {
        return switch (value) {
            case Value.BoolValue b -> new InferredType.BoolType();
            case Value.LongValue l -> new InferredType.LongType();
            case Value.StringValue s -> new InferredType.StringType();
            // An entity literal is typed by its entity type name only; whether that type exists in
            // the schema is checked later, on attribute access.
            case Value.EntityUIDValue e -> new InferredType.EntityType(e.value().type().name());
            // The elements of a set literal are not inspected, so a literal set is always a set of
            // Any.
            case Value.SetValue s -> new InferredType.SetType(new InferredType.AnyType());
            case Value.RecordValue r -> {
                Map<String, InferredType> fields = new LinkedHashMap<>();
                for (var entry : r.fields().entrySet()) {
                    // Nested literal records recurse, giving nested RecordTypes with no optional
                    // fields.
                    fields.put(entry.getKey(), inferLiteralType(entry.getValue()));
                }
                yield new InferredType.RecordType(fields, Set.of());
            }
            // Extension values are typed by the name of the function that built them, with "ip"
            // read as "ipaddr", so they match the names used in EXTENSION_RETURN_TYPES.
            case Value.ExtensionValue e -> new InferredType.ExtensionType(
                "ip".equals(e.functionName()) ? "ipaddr" : e.functionName());
        };
    }

    // ── Type check helpers ──

    private void checkBool(InferredType type, String context, List<ValidationDiagnostic> diags) {
        // Each check helper accepts Any as well as its target type, adds at most one error and
        // never throws, so callers keep walking after a mismatch.
        if (!(type instanceof InferredType.BoolType) && !(type instanceof InferredType.AnyType)) {
            diags.add(ValidationDiagnostic.error("expected Bool for " + context + ", got " + type));
        }
    }

    private void checkLong(InferredType type, String context, List<ValidationDiagnostic> diags) {
        if (!(type instanceof InferredType.LongType) && !(type instanceof InferredType.AnyType)) {
            diags.add(ValidationDiagnostic.error("expected Long for " + context + ", got " + type));
        }
    }

    private void checkComparable(InferredType type, String context, List<ValidationDiagnostic> diags) {
        // Example: Long, datetime and duration operands pass; a decimal extension value or a
        // String is an error.
        if (!(type instanceof InferredType.LongType) && !(type instanceof InferredType.AnyType)) {
            // datetime and duration support < and >
            if (type instanceof InferredType.ExtensionType ext) {
                if ("datetime".equals(ext.name()) || "duration".equals(ext.name())) {
                    return;
                }
            }
            diags.add(ValidationDiagnostic.error(
                    "expected Long, datetime, or duration for " + context + ", got " + type));
        }
    }

    private void checkString(InferredType type, String context, List<ValidationDiagnostic> diags) {
        if (!(type instanceof InferredType.StringType) && !(type instanceof InferredType.AnyType)) {
            diags.add(ValidationDiagnostic.error("expected String for " + context + ", got " + type));
        }
    }

    private void checkSet(InferredType type, String context, List<ValidationDiagnostic> diags) {
        if (!(type instanceof InferredType.SetType) && !(type instanceof InferredType.AnyType)) {
            diags.add(ValidationDiagnostic.error("expected Set for " + context + ", got " + type));
        }
    }

    private void checkEntity(InferredType type, String context, List<ValidationDiagnostic> diags) {
        if (!(type instanceof InferredType.EntityType) && !(type instanceof InferredType.AnyType)) {
            diags.add(ValidationDiagnostic.error("expected Entity for " + context + ", got " + type));
        }
    }

    /**
     * Any gives way to the other type. Otherwise types match by class only, so two entity types
     * with different names join to the first: User and Group give User. A real mismatch is
     * reported and returns Any.
     */
    private static InferredType joinTypes(InferredType a, InferredType b, String context,
                                           List<ValidationDiagnostic> diags) {
        if (a instanceof InferredType.AnyType) return b;
        if (b instanceof InferredType.AnyType) return a;
        if (a.getClass().equals(b.getClass())) return a;
        diags.add(ValidationDiagnostic.error("incompatible types in " + context + ": " + a + " vs " + b));
        return new InferredType.AnyType();
    }
}
