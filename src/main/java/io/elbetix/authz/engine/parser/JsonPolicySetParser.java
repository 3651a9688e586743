package io.elbetix.authz.engine.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.authz.engine.ast.BinaryOp;
import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.ast.SlotId;
import io.elbetix.authz.engine.ast.UnaryOp;
import io.elbetix.authz.engine.ast.Var;
import io.elbetix.authz.engine.entity.EntityType;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.pattern.WildcardPattern;
import io.elbetix.authz.engine.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Parses the Cedar JSON format into a {@link io.elbetix.authz.engine.ast.PolicySet}.
 *
 * <p>The Cedar JSON format uses the {@code EntityUid} serde representation for
 * entity references:
 * <pre>{@code {"type": "App::User", "id": "alice"}}</pre>
 *
 * <p>Policy scope constraints &mdash; including {@code entities} arrays,
 * {@code entity_type} constraints, and {@code slot}-based constraints &mdash; are
 * desugared into boolean expressions at parse time. This means the AST layer
 * ({@link Policy}, {@link io.elbetix.authz.engine.ast.Expr}) never needs to
 * know about scope representation modes.
 *
 * <p>Template links are desugared at parse time via
 * {@link io.elbetix.authz.engine.ast.PolicySet#link}: the template's slot
 * variables are substituted with concrete entity UIDs and the linked policy
 * is added to the policy set.
 *
 * <p>Expression parsing ({@link #parseExpr}) uses a {@code switch} on the
 * single map key to dispatch directly to the correct {@link Expr} node constructor.
 */
public final class JsonPolicySetParser {

    /**
     * One mapper is shared by all calls. ObjectMapper is thread-safe for reads once configured,
     * and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonPolicySetParser() {}

    public static PolicySet parse(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            return parseRoot(root);
        } catch (IOException e) {
            // Jackson's syntax errors are IOExceptions, so malformed JSON surfaces as
            // AuthzParseException with the cause kept.
            throw new AuthzParseException("Failed to parse Cedar JSON policy set: " + e.getMessage(), e);
        }
    }

    public static PolicySet parseRoot(JsonNode root) {
        if (root == null || !root.isObject()) {
            throw new AuthzParseException("Cedar JSON policy set must be a JSON object");
        }

        // ---- staticPolicies ----
        List<Policy> staticPolicies = new ArrayList<>();
        // A missing or non-object staticPolicies is treated as empty rather than as an error. The
        // same holds for templates, while templateLinks is only read when it is an array.
        JsonNode staticNode = root.get("staticPolicies");
        if (staticNode != null && staticNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = staticNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                // The JSON key becomes the policy id.
                staticPolicies.add(parsePolicy(entry.getKey(), entry.getValue()));
            }
        }
        PolicySet ps = PolicySet.of(staticPolicies);

        // ---- templates ----
        JsonNode templatesNode = root.get("templates");
        if (templatesNode != null && templatesNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = templatesNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                // Each addTemplate result replaces ps, and later templates and links build on that
                // returned value.
                ps = ps.addTemplate(parsePolicy(entry.getKey(), entry.getValue()));
            }
        }

        // ---- templateLinks (desugared via PolicySet.link) ----
        JsonNode linksNode = root.get("templateLinks");
        // Links are resolved only after every template has been added, so a link may appear
        // anywhere in the JSON relative to its template. Moving this block above the templates
        // loop would make getTemplate miss templates.
        if (linksNode != null && linksNode.isArray()) {
            for (JsonNode linkNode : linksNode) {
                ps = parseAndLink(ps, linkNode);
            }
        }

        return ps;
    }

    // ----------------------------------------------------------------
    // Policy / template parsing
    // ----------------------------------------------------------------

    private static Policy parsePolicy(String id, JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new AuthzParseException("Policy " + id + " must be a JSON object");
        }

        JsonNode effectNode = node.get("effect");
        if (effectNode == null) {
            throw new AuthzParseException("Policy " + id + " missing required field: effect");
        }
        // Matching is case-sensitive, so "Permit" is rejected.
        Effect effect = switch (effectNode.asText()) {
            case "permit" -> Effect.PERMIT;
            case "forbid" -> Effect.FORBID;
            default -> throw new AuthzParseException("Policy " + id + " invalid effect: " + effectNode.asText());
        };

        // Desugar scope constraints into boolean expressions
        Expr principalConstraint = parseScope(node.get("principal"), Var.PRINCIPAL, false);
        // Only the action scope may use an entities array; principal and resource reject it.
        Expr actionConstraint = parseScope(node.get("action"), Var.ACTION, true);
        Expr resourceConstraint = parseScope(node.get("resource"), Var.RESOURCE, false);

        // Collect all expressions to AND together
        List<Expr> parts = new ArrayList<>(List.of(principalConstraint, actionConstraint, resourceConstraint));

        JsonNode condNode = node.get("conditions");
        if (condNode != null && condNode.isArray()) {
            for (JsonNode cond : condNode) {
                JsonNode kindNode = cond.get("kind");
                if (kindNode == null) {
                    throw new AuthzParseException("Condition missing 'kind' field");
                }
                JsonNode bodyNode = cond.get("body");
                if (bodyNode == null) {
                    throw new AuthzParseException("Condition missing 'body' field");
                }
                String kind = kindNode.asText();
                // The body is parsed before the kind is checked, so a malformed body is reported
                // even when the kind is also unknown.
                Expr bodyExpr = parseExpr(bodyNode);
                Expr expr =
                    switch (kind) {
                        case "when" -> bodyExpr;
                        // `unless B` becomes NOT(B) and is then ANDed like any `when` part.
                        case "unless" -> new Expr.UnaryApp(UnaryOp.NOT, bodyExpr);
                        default -> throw new AuthzParseException("Unknown condition kind: " + kind);
                    };
                parts.add(expr);
            }
        }

        // AND together; skip trivial Lit(true) parts
        Expr condition = combine(parts);

        // Annotations
        Map<String, String> annotations = new LinkedHashMap<>();
        // LinkedHashMap keeps annotations in JSON order, and their values are taken as text.
        JsonNode annNode = node.get("annotations");
        if (annNode != null && annNode.isObject()) {
            annNode
                .fields()
                .forEachRemaining(entry -> annotations.put(entry.getKey(), entry.getValue().asText()));
        }

        return new Policy(new PolicyId(id), effect, condition, Map.of(), annotations);
    }

    // ----------------------------------------------------------------
    // Scope desugaring
    // ----------------------------------------------------------------

    /**
     * Desugar a scope constraint node into a boolean expression over the
     * given variable.
     *
     * <p>Supported scope ops:
     * <ul>
     *   <li>{@code All} → {@code Lit(true)}</li>
     *   <li>{@code ==} → {@code <var> == <target>}</li>
     *   <li>{@code in} (with {@code entities} array, action only) →
     *       {@code <var> in e1 || <var> in e2 || ...}</li>
     *   <li>{@code in} (with {@code entity} or {@code slot}) →
     *       {@code <var> in <target>}</li>
     *   <li>{@code is} → {@code <var> is T}, or with an {@code in} group target
     *       {@code (<var> is T) && (<var> in <g>)}</li>
     * </ul>
     */
    private static Expr parseScope(JsonNode node, Var var, boolean isAction) {
        // A missing scope means unconstrained and becomes Lit(true), which combine later drops.
        if (node == null) {
            return new Expr.Lit(Value.ofBool(true));
        }

        JsonNode opNode = node.get("op");
        if (opNode == null) {
            throw new AuthzParseException("Scope constraint missing 'op' field");
        }
        String op = opNode.asText();

        Expr varExpr = new Expr.Var(var);

        return switch (op) {
            case "All" -> new Expr.Lit(Value.ofBool(true));

            case "==" -> new Expr.BinaryApp(BinaryOp.EQ, varExpr, parseScopeTarget(node));

            // The entities array is checked before entity/slot, so a node carrying both uses the
            // array and ignores the single target.
            case "in" -> {
                // Action-only: "entities" array → OR of memberships, so a group takes in its actions
                if (node.has("entities")) {
                    // Reject "entities" arrays on non-action scopes
                    if (!isAction) {
                        throw new AuthzParseException(
                            "'entities' array is only valid for action scope; " +
                            "principal/resource use 'entity' or 'slot'"
                        );
                    }
                    JsonNode arr = node.get("entities");
                    List<Expr> ors = new ArrayList<>();
                    arr.forEach(entity ->
                        ors.add(new Expr.BinaryApp(BinaryOp.IN, varExpr, new Expr.Lit(Value.ofEntityUID(parseEntityRef(entity)))))
                    );
                    // Empty entities array is dead scope: no entities match, constraint is False.
                    // Single-element array → emit the single membership directly (not an OR of one).
                    // Multi-element array → fold into nested Or.
                    if (ors.isEmpty()) {
                        // An empty entities array yields Lit(false). combine keeps it because only
                        // Lit(true) is skipped, so the policy can never match.
                        yield new Expr.Lit(Value.ofBool(false));
                    }
                    if (ors.size() == 1) {
                        yield ors.get(0);
                    }
                    // Three entities e1, e2, e3 give Or(Or(v in e1, v in e2), v in e3).
                    yield foldOr(ors);
                }
                // Single entity / slot target
                yield new Expr.BinaryApp(BinaryOp.IN, varExpr, parseScopeTarget(node));
            }

            case "is" -> {
                JsonNode typeNode = node.get("entity_type");
                if (typeNode == null) {
                    throw new AuthzParseException("'is' constraint missing 'entity_type'");
                }
                Expr isExpr = new Expr.Is(varExpr, new EntityType(typeNode.asText()));
                JsonNode inNode = node.get("in");
                if (inNode == null) {
                    yield isExpr;
                }
                // `<var> is T in <g>` decorator form. Cedar JSON puts a single
                // target in `in`; either an entity literal or a slot.
                Expr inTarget;
                // If the `in` object has neither slot nor entity, parseEntityRef receives null and
                // throws.
                if (inNode.has("slot")) {
                    inTarget = parseSlotRef(inNode.get("slot"));
                } else {
                    inTarget = new Expr.Lit(Value.ofEntityUID(parseEntityRef(inNode.get("entity"))));
                }
                yield new Expr.And(isExpr, new Expr.BinaryApp(BinaryOp.IN, varExpr, inTarget));
            }

            default -> throw new AuthzParseException("Unsupported scope op: " + op);
        };
    }

    /**
     * Parse the {@code entity} or {@code slot} target from a scope node body.
     */
    private static Expr parseScopeTarget(JsonNode node) {
        // When both entity and slot are present, entity wins.
        if (node.has("entity")) {
            return new Expr.Lit(Value.ofEntityUID(parseEntityRef(node.get("entity"))));
        }
        if (node.has("slot")) {
            return parseSlotRef(node.get("slot"));
        }
        throw new AuthzParseException("Scope target must have 'entity' or 'slot' field");
    }

    private static EntityUID parseEntityRef(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new AuthzParseException("Entity reference must be a JSON object");
        }
        JsonNode typeNode = node.get("type");
        JsonNode idNode = node.get("id");
        if (typeNode == null || idNode == null) {
            throw new AuthzParseException("Entity reference missing 'type' or 'id' field");
        }
        return new EntityUID(typeNode.asText(), idNode.asText());
    }

    private static Expr parseSlotRef(JsonNode node) {
        String name = node.asText();
        // The ? prefix is optional, so "principal" and "?principal" name the same slot. Any other
        // name, including "action", is rejected.
        if (name.startsWith("?")) name = name.substring(1);
        SlotId slotId =
            switch (name) {
                case "principal" -> SlotId.PRINCIPAL;
                case "resource" -> SlotId.RESOURCE;
                default -> throw new AuthzParseException("Unknown slot: ?" + name);
            };
        return new Expr.Slot(slotId);
    }

    /**
     * AND together a list of expressions, skipping {@code Lit(true)} entries
     * (identity element). Returns {@code Lit(true)} for an empty list.
     */
    private static Expr combine(List<Expr> parts) {
        Expr result = null;
        for (Expr p : parts) {
            // Example: [Lit(true), A, Lit(true), B] becomes And(A, B), and all-true or empty input
            // gives Lit(true). This also drops a `when` condition whose body is literally true,
            // but not `unless {true}`, which is wrapped in NOT.
            if (isLitTrue(p)) continue;
            result = (result == null) ? p : new Expr.And(result, p);
        }
        return (result != null) ? result : new Expr.Lit(Value.ofBool(true));
    }

    private static boolean isLitTrue(Expr e) {
        // Only a literal boolean true is recognized; expressions that merely evaluate to true are
        // kept.
        return e instanceof Expr.Lit l && l.value().equals(Value.ofBool(true));
    }

    /** Fold a non-empty list of expressions into a left-nested Or chain. */
    private static Expr foldOr(List<Expr> exprs) {
        Expr result = exprs.get(0);
        for (int i = 1; i < exprs.size(); i++) {
            result = new Expr.Or(result, exprs.get(i));
        }
        return result;
    }

    // ----------------------------------------------------------------
    // Expression parsing — switch dispatch
    // ----------------------------------------------------------------

    public static Expr parseExpr(JsonNode node) {
        if (node == null) {
            throw new AuthzParseException("Expression node is null");
        }
        if (!node.isObject()) {
            throw new AuthzParseException("Expression node must be an object, got: " + node.getNodeType());
        }
        // Exactly one key is required so that the key alone names the node kind; {"Value": 1,
        // "Var": "x"} is rejected rather than having one key picked.
        if (node.size() != 1) {
            throw new AuthzParseException("Expression node must have exactly one key, got " + node.size());
        }
        // Safe because size() is 1 here.
        String key = node.fieldNames().next();
        JsonNode body = node.get(key);
        return switch (key) {
            case "Value" -> new Expr.Lit(jsonValueToValue(body));
            case "Var" -> parseVarRef(body.asText());
            case "Slot" -> parseSlotRef(body);

            // ---- Binary comparison ----
            case "==" -> new Expr.BinaryApp(BinaryOp.EQ, parseExpr(body.get("left")), parseExpr(body.get("right")));

            // Desugar `a != b` to `!(a == b)`.
            case "!=" -> new Expr.UnaryApp(
                UnaryOp.NOT,
                new Expr.BinaryApp(BinaryOp.EQ, parseExpr(body.get("left")), parseExpr(body.get("right")))
            );

            case "<" -> new Expr.BinaryApp(BinaryOp.LESS, parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "<=" -> new Expr.BinaryApp(BinaryOp.LESS_EQ, parseExpr(body.get("left")), parseExpr(body.get("right")));

            // a > b  ≡  !(a <= b)
            case ">" -> new Expr.UnaryApp(
                UnaryOp.NOT,
                new Expr.BinaryApp(BinaryOp.LESS_EQ, parseExpr(body.get("left")), parseExpr(body.get("right")))
            );

            // a >= b  ≡  !(a < b)
            case ">=" -> new Expr.UnaryApp(
                UnaryOp.NOT,
                new Expr.BinaryApp(BinaryOp.LESS, parseExpr(body.get("left")), parseExpr(body.get("right")))
            );

            // ---- Boolean connectives ----
            case "&&" -> new Expr.And(parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "||" -> new Expr.Or(parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "!" -> new Expr.UnaryApp(UnaryOp.NOT, parseExpr(body.get("arg")));

            case "neg" -> new Expr.UnaryApp(UnaryOp.NEG, parseExpr(body.get("arg")));

            // ---- Arithmetic ----
            case "+" -> new Expr.BinaryApp(BinaryOp.ADD, parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "-" -> new Expr.BinaryApp(BinaryOp.SUB, parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "*" -> new Expr.BinaryApp(BinaryOp.MUL, parseExpr(body.get("left")), parseExpr(body.get("right")));

            // ---- Membership and type test ----
            case "in" -> new Expr.BinaryApp(BinaryOp.IN, parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "is" -> {
                Expr left = parseExpr(body.get("left"));
                JsonNode typeNode = body.get("entity_type");
                if (typeNode == null) {
                    throw new AuthzParseException("'is' expression missing 'entity_type' field");
                }
                EntityType type = new EntityType(typeNode.asText());
                Expr isExpr = new Expr.Is(left, type);
                // `left is T in g` decorator: combine `left is T` with `left in g`.
                // Desugar-only — no new AST node.
                JsonNode inNode = body.get("in");
                // The same parsed left node is shared by the Is and the IN, so the receiver
                // appears once in the JSON but twice in the tree.
                yield (inNode == null) ? isExpr : new Expr.And(isExpr, new Expr.BinaryApp(BinaryOp.IN, left, parseExpr(inNode)));
            }

            // ---- Set operations ----
            case "contains" -> new Expr.BinaryApp(BinaryOp.CONTAINS, parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "containsAll" -> new Expr.BinaryApp(
                BinaryOp.CONTAINS_ALL,
                parseExpr(body.get("left")),
                parseExpr(body.get("right"))
            );

            case "containsAny" -> new Expr.BinaryApp(
                BinaryOp.CONTAINS_ANY,
                parseExpr(body.get("left")),
                parseExpr(body.get("right"))
            );

            // ---- Tag operations ----
            case "hasTag" -> new Expr.BinaryApp(BinaryOp.HAS_TAG, parseExpr(body.get("left")), parseExpr(body.get("right")));

            case "getTag" -> new Expr.BinaryApp(BinaryOp.GET_TAG, parseExpr(body.get("left")), parseExpr(body.get("right")));

            // ---- Unary operations ----
            case "isEmpty" -> new Expr.UnaryApp(UnaryOp.IS_EMPTY, parseExpr(body.get("arg")));

            // ---- Has ----
            // `has` accepts either a single-string attr (`foo has bar`) or an
            // array-of-strings attr path (`foo has [bar, baz]`). The array
            // form desugars at parse time to a left-nested And chain of
            // single-attr HasAttr nodes:
            //   foo has [a, b, c]  ≡  ((foo has a) && ((foo.a) has b)) && ((foo.a.b) has c)
            // Empty attr list rejected at parse.
            case "has" -> {
                JsonNode attrNode = body.get("attr");
                if (attrNode == null) {
                    throw new AuthzParseException("'has' expression missing 'attr'");
                }
                if (attrNode.isArray()) {
                    List<String> path = new ArrayList<>();
                    for (JsonNode tok : attrNode) {
                        // Numbers and other non-string tokens are rejected, not converted to text.
                        if (!tok.isTextual()) {
                            throw new AuthzParseException("'has' attr path must contain only string identifiers");
                        }
                        path.add(tok.asText());
                    }
                    if (path.isEmpty()) {
                        throw new AuthzParseException("'has' attr list must be non-empty");
                    }
                    // The receiver is parsed once, and the same node is shared by every HasAttr
                    // and GetAttr in the chain. For ["a","b"] the result is And(HasAttr(left,"a"),
                    // HasAttr(GetAttr(left,"a"),"b")), so each test on a nested attribute comes
                    // after the test on its parent.
                    Expr left = parseExpr(body.get("left"));
                    Expr conj = new Expr.HasAttr(left, path.get(0));
                    Expr access = new Expr.GetAttr(left, path.get(0));
                    for (int i = 1; i < path.size(); i++) {
                        conj = new Expr.And(conj, new Expr.HasAttr(access, path.get(i)));
                        access = new Expr.GetAttr(access, path.get(i));
                    }
                    yield conj;
                }
                // String form — single attribute.
                yield new Expr.HasAttr(parseExpr(body.get("left")), attrNode.asText());
            }

            // ---- Like — wildcard pattern matching ----
            // Cedar JSON wires the pattern as either:
            //   - a string, where `*` is the wildcard and other chars are literals, or
            //   - an array of pattern tokens: {"Literal": "text"} or "Wildcard".
            // Both forms normalize to a single string with `*` for wildcards.
            case "like" -> {
                JsonNode patNode = body.get("pattern");
                if (patNode == null) {
                    throw new AuthzParseException("'like' expression missing 'pattern'");
                }
                Expr left = parseExpr(body.get("left"));
                if (patNode.isTextual()) {
                    // A string pattern is passed through as-is, with '*' meaning wildcard.
                    yield new Expr.Like(left, new WildcardPattern(patNode.asText()));
                }
                if (patNode.isArray()) {
                    StringBuilder sb = new StringBuilder();
                    for (JsonNode tok : patNode) {
                        // A textual token other than "Wildcard" is not treated as a literal; it
                        // falls through to the throw.
                        if (tok.isTextual() && "Wildcard".equals(tok.asText())) {
                            sb.append('*');
                            continue;
                        }
                        if (tok.isObject() && tok.has("Literal")) {
                            // A literal matches only its own characters, so the pattern's special
                            // characters in it are escaped.
                            sb.append(tok.get("Literal").asText().replace("\\", "\\\\").replace("*", "\\*"));
                            continue;
                        }
                        throw new AuthzParseException("Invalid 'like' pattern token: " + tok);
                    }
                    yield new Expr.Like(left, new WildcardPattern(sb.toString()));
                }
                throw new AuthzParseException("'like' pattern must be string or array of tokens");
            }

            // ---- Attribute access ----
            case "." -> {
                JsonNode attrNode = body.get("attr");
                if (attrNode == null) {
                    throw new AuthzParseException("'.' expression missing 'attr'");
                }
                yield new Expr.GetAttr(parseExpr(body.get("left")), attrNode.asText());
            }

            // ---- Conditional ----
            case "if-then-else" -> new Expr.If(
                parseExpr(body.get("if")),
                parseExpr(body.get("then")),
                parseExpr(body.get("else"))
            );

            // ---- Set literal ----
            case "Set" -> {
                List<Expr> elements = new ArrayList<>();
                // Elements keep JSON order, and duplicates are not removed at parse time.
                body.forEach(el -> elements.add(parseExpr(el)));
                yield new Expr.SetExpr(elements);
            }

            // ---- Record construction ----
            case "Record" -> {
                // TreeMap orders record fields by name, so two records differing only in JSON key
                // order parse to the same field map.
                Map<String, Expr> fields = new TreeMap<>();
                body.fields().forEachRemaining(entry -> fields.put(entry.getKey(), parseExpr(entry.getValue())));
                yield new Expr.RecordExpr(fields);
            }

            // ---- Extension calls ----
            // Cedar's extension form is `{ "func-name": [arg0, arg1, …] }` — the
            // body is a JSON array of expressions. The method-call form
            // `{ "<method>": { "left": expr, "args": [args…] } }` is accepted too:
            // it folds the receiver in as args[0].
            default -> {
                // Array-args form: `{ "func-name": [arg0, arg1, ...] }`
                if (body.isArray()) {
                    // Any unrecognized key with an array body becomes an ExtensionCall under that
                    // key; the function name is not checked at parse time.
                    List<Expr> args = new ArrayList<>();
                    body.forEach(arg -> args.add(parseExpr(arg)));
                    yield new Expr.ExtensionCall(key, args);
                }
                // Method-with-args form: `{ "<method>": { "left": expr, "args": [...] } }`
                if (body.isObject() && body.has("left") && body.has("args")) {
                    List<Expr> args = new ArrayList<>();
                    // The receiver becomes args[0], ahead of the listed args, so {"m": {"left": x,
                    // "args": [y]}} yields ExtensionCall("m", [x, y]).
                    args.add(parseExpr(body.get("left")));
                    body.get("args").forEach(arg -> args.add(parseExpr(arg)));
                    yield new Expr.ExtensionCall(key, args);
                }
                // Reached when the key is unknown and the body is neither an array nor an object
                // with both left and args.
                throw new AuthzParseException("Unsupported expression key: " + key);
            }
        };
    }

    private static Expr parseVarRef(String name) {
        return switch (name) {
            case "principal" -> new Expr.Var(Var.PRINCIPAL);
            case "action" -> new Expr.Var(Var.ACTION);
            case "resource" -> new Expr.Var(Var.RESOURCE);
            case "context" -> new Expr.Var(Var.CONTEXT);
            default -> throw new AuthzParseException("Unknown variable: " + name);
        };
    }

    private static Value jsonValueToValue(JsonNode node) {
        if (node.isBoolean()) {
            return Value.ofBool(node.booleanValue());
        }
        // Only int- and long-sized JSON integers become numbers; decimals and integers beyond the
        // long range fall through to the final throw.
        if (node.isLong() || node.isInt()) {
            return Value.ofLong(node.longValue());
        }
        if (node.isTextual()) {
            return Value.ofString(node.textValue());
        }
        if (node.isObject() && node.has("__entity")) {
            return Value.ofEntityUID(parseEntityRef(node.get("__entity")));
        }
        // This is checked after __entity, so an object with __entity always takes that branch,
        // even if it also has type and id.
        if (node.isObject() && node.has("type") && node.has("id")) {
            return Value.ofEntityUID(parseEntityRef(node));
        }
        throw new AuthzParseException("Unsupported literal value: " + node.toString());
    }

    // ----------------------------------------------------------------
    // Template linking
    // ----------------------------------------------------------------

    /**
     * Parse a Cedar-style {@code templateLinks} entry, then desugar it at parse
     * time via {@link PolicySet#link} — substituting slot variables with the
     * concrete entity UIDs declared in {@code values} and folding the linked
     * policy into the policy set.
     *
     * <p>A link that leaves a slot used by the template unbound is rejected
     * with an {@link AuthzParseException}.
     */
    private static PolicySet parseAndLink(PolicySet ps, JsonNode linkNode) {
        JsonNode tIdNode = linkNode.get("templateId");
        JsonNode nIdNode = linkNode.get("newId");
        if (tIdNode == null || nIdNode == null) {
            throw new AuthzParseException("Template link missing 'templateId' or 'newId' field");
        }
        PolicyId templateId = new PolicyId(tIdNode.asText());
        PolicyId newId = new PolicyId(nIdNode.asText());

        // Bindings for slots the template never uses are accepted; only missing ones are rejected
        // below. "principal" and "?principal" map to the same SlotId, so if both appear, the one
        // iterated later overwrites the earlier.
        Map<SlotId, EntityUID> slotEnv = new LinkedHashMap<>();
        JsonNode valuesNode = linkNode.get("values");
        if (valuesNode != null && valuesNode.isObject()) {
            valuesNode
                .fields()
                .forEachRemaining(entry -> {
                    String slotKey = entry.getKey();
                    String bare = slotKey.startsWith("?") ? slotKey.substring(1) : slotKey;
                    SlotId id =
                        switch (bare) {
                            case "principal" -> SlotId.PRINCIPAL;
                            case "resource" -> SlotId.RESOURCE;
                            default -> throw new AuthzParseException("Unknown slot: ?" + bare);
                        };
                    // A value that is not an entity object makes parseEntityRef throw, which
                    // aborts the whole parse.
                    slotEnv.put(id, parseEntityRef(entry.getValue()));
                });
        }

        // Validate that all slots referenced by the template body have bindings.
        Policy template = ps.getTemplate(templateId);
        // A templateId that names no registered template skips the slot check entirely; what
        // happens to such a link is left to PolicySet.link.
        if (template != null) {
            // Only the condition is walked. That is enough because parsePolicy already folded the
            // principal, action and resource scopes into it, so a `?principal` in the scope shows
            // up here as an Expr.Slot.
            Set<SlotId> required = collectRequiredSlots(template.condition());
            for (SlotId s : required) {
                if (!slotEnv.containsKey(s)) {
                    // The message names the slot in source form, e.g. SlotId.PRINCIPAL prints as
                    // "?principal".
                    throw new AuthzParseException(
                        "Template " + templateId + " link " + newId + " missing required slot binding: ?" + s.name().toLowerCase()
                    );
                }
            }
        }

        return ps.link(templateId, newId, slotEnv, null);
    }

    /**
     * Walk a template's condition tree and collect all {@code Slot} references. Used
     * to validate that the link's {@code values} block provides a binding for every
     * slot the template depends on.
     */
    private static Set<SlotId> collectRequiredSlots(Expr expr) {
        Set<SlotId> slots = new HashSet<>();
        collectRequiredSlotsInto(expr, slots);
        return slots;
    }

    private static void collectRequiredSlotsInto(Expr expr, Set<SlotId> acc) {
        if (expr == null) return;
        switch (expr) {
            case Expr.Slot s -> acc.add(s.slotId());
            case Expr.And a -> {
                collectRequiredSlotsInto(a.left(), acc);
                collectRequiredSlotsInto(a.right(), acc);
            }
            case Expr.Or o -> {
                collectRequiredSlotsInto(o.left(), acc);
                collectRequiredSlotsInto(o.right(), acc);
            }
            case Expr.If i -> {
                collectRequiredSlotsInto(i.test(), acc);
                collectRequiredSlotsInto(i.then(), acc);
                collectRequiredSlotsInto(i.else_(), acc);
            }
            case Expr.UnaryApp u -> collectRequiredSlotsInto(u.arg(), acc);
            case Expr.BinaryApp b -> {
                collectRequiredSlotsInto(b.arg1(), acc);
                collectRequiredSlotsInto(b.arg2(), acc);
            }
            case Expr.GetAttr g -> collectRequiredSlotsInto(g.expr(), acc);
            case Expr.HasAttr h -> collectRequiredSlotsInto(h.expr(), acc);
            case Expr.Like l -> collectRequiredSlotsInto(l.expr(), acc);
            case Expr.Is is -> collectRequiredSlotsInto(is.expr(), acc);
            case Expr.SetExpr s -> s.elements().forEach(el -> collectRequiredSlotsInto(el, acc));
            case Expr.RecordExpr r -> r.fields().values().forEach(v -> collectRequiredSlotsInto(v, acc));
            case Expr.ExtensionCall e -> e.args().forEach(arg -> collectRequiredSlotsInto(arg, acc));
            // Lit, Var and any node kind not listed contribute no slots to this walk. A new Expr
            // kind that carries subexpressions must get a case here, or slots inside it pass the
            // binding check unseen.
            default -> {}
        }
    }
}
