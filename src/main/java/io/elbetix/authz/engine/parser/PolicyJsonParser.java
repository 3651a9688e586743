/*
 * Converts a JSON policy document into an immutable-style PolicySet. parse reads the text into a
 * Jackson tree and hands it to parseRoot. parseRoot builds the static policies first, then adds
 * the templates, then applies the template links in array order. Each step reassigns result to the
 * set returned by the previous call. parsePolicy builds one Policy per object entry, parseExpr
 * walks condition trees recursively by their "kind" field, and parseLiteral decodes typed literal
 * wrappers; both rely on parseEntityUID for entity references.
 */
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
import io.elbetix.authz.engine.extensions.AuthzDatetime;
import io.elbetix.authz.engine.extensions.AuthzDecimal;
import io.elbetix.authz.engine.extensions.AuthzDuration;
import io.elbetix.authz.engine.extensions.IpAddress;
import io.elbetix.authz.engine.pattern.WildcardPattern;
import io.elbetix.authz.engine.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON policy format into the PolicySet AST.
 *
 * <p>Expects the JSON structure:
 * <pre>
 * {
 *   "staticPolicies": { "policy0": { "effect": "permit", "annotations": {}, "conditions": {...}, "slotEnv": {} } },
 *   "templates":       { "template0": { "effect": "permit", "annotations": {}, "conditions": {...}, "slotEnv": {} } },
 *   "templateLinks":   [ { "templateId": "template0", "newId": "linked0", "values": { "?PRINCIPAL": {...} } } ]
 * }
 * </pre>
 */
public final class PolicyJsonParser {

    /**
     * One mapper is shared by every call. It is never reconfigured after construction, and Jackson
     * allows concurrent readTree calls on such a mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only static entry points exist, so no instances are ever created.
     */
    private PolicyJsonParser() {}

    /**
     * Only IOException (which includes Jackson's malformed-JSON errors) is wrapped in
     * AuthzParseException. NullPointerException from missing fields and IllegalArgumentException
     * from enum lookups or patterns propagate unwrapped.
     */
    public static PolicySet parse(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            return parseRoot(root);
        } catch (IOException e) {
            throw new AuthzParseException("Failed to parse policy JSON: " + e.getMessage(), e);
        }
    }

    // ── Top-level ─────────────────────────────────────────────────────────────

    public static PolicySet parseRoot(JsonNode root) {
        // Templates are collected separately because they enter the set through addTemplate rather
        // than PolicySet.of.
        List<Policy> staticPolicies = new ArrayList<>();
        List<Policy> templatePolicies = new ArrayList<>();

        // A missing or non-object "staticPolicies" is skipped, not rejected. Each object key
        // becomes the policy id, and fields() yields entries in document order.
        JsonNode staticNode = root.get("staticPolicies");
        if (staticNode != null && staticNode.isObject()) {
            var fields = staticNode.fields();
            while (fields.hasNext()) {
                var entry = fields.next();
                staticPolicies.add(parsePolicy(entry.getKey(), entry.getValue()));
            }
        }

        JsonNode templatesNode = root.get("templates");
        if (templatesNode != null && templatesNode.isObject()) {
            var fields = templatesNode.fields();
            while (fields.hasNext()) {
                var entry = fields.next();
                templatePolicies.add(parsePolicy(entry.getKey(), entry.getValue()));
            }
        }

        // Each addTemplate result replaces result, so every template is present before any link
        // below is applied.
        PolicySet result = PolicySet.of(staticPolicies);
        for (Policy t : templatePolicies) {
            result = result.addTemplate(t);
        }

        // Links are applied one at a time in array order, each against the set produced by the
        // link before it.
        JsonNode linksNode = root.get("templateLinks");
        if (linksNode != null && linksNode.isArray()) {
            for (JsonNode linkNode : linksNode) {
                // A link without "templateId" or "newId" fails with NullPointerException, because
                // get returns null for a missing field.
                String templateIdStr = linkNode.get("templateId").asText();
                String newIdStr = linkNode.get("newId").asText();
                PolicyId templateId = new PolicyId(templateIdStr);
                PolicyId newId = new PolicyId(newIdStr);

                Map<SlotId, EntityUID> slotEnv = new LinkedHashMap<>();
                JsonNode valuesNode = linkNode.get("values");
                if (valuesNode != null && valuesNode.isObject()) {
                    valuesNode.fields().forEachRemaining(entry -> {
                        String slotKey = entry.getKey();
                        // "?PRINCIPAL" → "PRINCIPAL"
                        String slotName = slotKey.startsWith("?") ? slotKey.substring(1) : slotKey;
                        // Link slot keys are normalised before the enum lookup. For example,
                        // "?principal" loses the "?" and is upper-cased to PRINCIPAL. A name with
                        // no matching constant throws IllegalArgumentException.
                        SlotId slotId = SlotId.valueOf(slotName.toUpperCase());
                        EntityUID uid = parseEntityUID(entry.getValue());
                        slotEnv.put(slotId, uid);
                    });
                }

                // Annotations stay null when the link has no "annotations" object. The link call
                // therefore receives null, not an empty map, in that case.
                Map<String, String> annotations = null;
                JsonNode annNode = linkNode.get("annotations");
                if (annNode != null && annNode.isObject()) {
                    annotations = new LinkedHashMap<>();
                    // The lambda needs an effectively final variable, and annotations is
                    // reassigned above, so a final alias is captured instead.
                    final Map<String, String> finalAnnotations = annotations;
                    annNode.fields().forEachRemaining(entry -> finalAnnotations.put(entry.getKey(), entry.getValue().asText()));
                }

                result = result.link(templateId, newId, slotEnv, annotations);
            }
        }

        return result;
    }

    // ── Policy ────────────────────────────────────────────────────────────────

    private static Policy parsePolicy(String id, JsonNode node) {
        // Only the exact text "permit" yields PERMIT. Any other value, such as "Permit" or "",
        // becomes FORBID, and a missing "effect" throws NullPointerException.
        String effectStr = node.get("effect").asText();
        Effect effect = effectStr.equals("permit") ? Effect.PERMIT : Effect.FORBID;

        // Unlike link annotations, a policy always gets a non-null map, which is empty when
        // "annotations" is absent.
        Map<String, String> annotations = new LinkedHashMap<>();
        JsonNode annNode = node.get("annotations");
        if (annNode != null && annNode.isObject()) {
            annNode.fields().forEachRemaining(entry -> annotations.put(entry.getKey(), entry.getValue().asText()));
        }

        // "conditions" is required. If it is missing, parseExpr receives null and fails on
        // node.get.
        Expr condition = parseExpr(node.get("conditions"));

        Map<SlotId, EntityUID> slotEnv = new LinkedHashMap<>();
        JsonNode slotNode = node.get("slotEnv");
        if (slotNode != null && slotNode.isObject()) {
            slotNode.fields().forEachRemaining(entry -> {
                // Here keys must already be exact constant names: there is no "?" stripping or
                // upper-casing as for link values, so "PRINCIPAL" works and "?principal" throws.
                SlotId slotId = SlotId.valueOf(entry.getKey());
                EntityUID uid = parseEntityUID(entry.getValue());
                slotEnv.put(slotId, uid);
            });
        }

        return new Policy(new PolicyId(id), effect, condition, slotEnv, annotations);
    }

    // ── Expressions ───────────────────────────────────────────────────────────

    static Expr parseExpr(JsonNode node) {
        // Every expression node needs a "kind" field. Its text selects a case, and child nodes are
        // parsed recursively, so nesting depth is bounded only by the stack.
        String kind = node.get("kind").asText();
        return switch (kind) {
            case "Literal" -> parseLiteral(node.get("value"));
            case "Var" -> {
                String varName = node.get("variable").asText();
                // Variable names are upper-cased, so "principal" resolves to Var.PRINCIPAL.
                Var variable = Var.valueOf(varName.toUpperCase());
                yield new Expr.Var(variable);
            }
            case "Slot" -> {
                String slotStr = node.get("slotId").asText();
                // "?PRINCIPAL" → "PRINCIPAL"
                String slotName = slotStr.startsWith("?") ? slotStr.substring(1) : slotStr;
                // This uses the same normalisation as link values: "?resource" becomes RESOURCE.
                SlotId slotId = SlotId.valueOf(slotName.toUpperCase());
                yield new Expr.Slot(slotId);
            }
            case "Unknown" -> {
                yield new Expr.Unknown(node.get("name").asText());
            }
            // All three branches must be present. They are parsed eagerly, in test, then, else
            // order.
            case "If" -> new Expr.If(
                parseExpr(node.get("test")),
                parseExpr(node.get("then")),
                parseExpr(node.get("else"))
            );
            case "And" -> new Expr.And(
                parseExpr(node.get("left")),
                parseExpr(node.get("right"))
            );
            case "Or" -> new Expr.Or(
                parseExpr(node.get("left")),
                parseExpr(node.get("right"))
            );
            case "UnaryApp" -> {
                // Operator names are not upper-cased and must match a UnaryOp constant exactly.
                UnaryOp op = UnaryOp.valueOf(node.get("op").asText());
                yield new Expr.UnaryApp(op, parseExpr(node.get("arg")));
            }
            case "BinaryApp" -> {
                // Operator names must match a BinaryOp constant exactly; both operands are
                // required.
                BinaryOp op = BinaryOp.valueOf(node.get("op").asText());
                yield new Expr.BinaryApp(op, parseExpr(node.get("arg1")), parseExpr(node.get("arg2")));
            }
            // The function name is kept as raw text and is not resolved here. A missing or
            // non-array "args" yields an empty argument list.
            case "ExtensionCall" -> {
                String fn = node.get("fn").asText();
                List<Expr> args = new ArrayList<>();
                JsonNode argsNode = node.get("args");
                if (argsNode != null && argsNode.isArray()) {
                    for (JsonNode arg : argsNode) {
                        args.add(parseExpr(arg));
                    }
                }
                yield new Expr.ExtensionCall(fn, args);
            }
            case "GetAttr" -> new Expr.GetAttr(
                parseExpr(node.get("expr")),
                node.get("attr").asText()
            );
            case "HasAttr" -> new Expr.HasAttr(
                parseExpr(node.get("expr")),
                node.get("attr").asText()
            );
            // The WildcardPattern constructor compiles the pattern immediately. A malformed escape
            // such as a trailing backslash therefore throws IllegalArgumentException while parsing
            // the policy.
            case "Like" -> new Expr.Like(
                parseExpr(node.get("expr")),
                new WildcardPattern(node.get("pattern").asText())
            );
            case "Is" -> new Expr.Is(
                parseExpr(node.get("expr")),
                new EntityType(node.get("entityType").asText())
            );
            // A missing or non-array "elements" produces an empty set expression.
            case "Set" -> {
                List<Expr> elements = new ArrayList<>();
                JsonNode elemNode = node.get("elements");
                if (elemNode != null && elemNode.isArray()) {
                    for (JsonNode el : elemNode) {
                        elements.add(parseExpr(el));
                    }
                }
                yield new Expr.SetExpr(elements);
            }
            case "Record" -> {
                // LinkedHashMap keeps record fields in their JSON order.
                Map<String, Expr> fields = new LinkedHashMap<>();
                JsonNode fieldsNode = node.get("fields");
                if (fieldsNode != null && fieldsNode.isObject()) {
                    fieldsNode.fields().forEachRemaining(entry ->
                        fields.put(entry.getKey(), parseExpr(entry.getValue()))
                    );
                }
                yield new Expr.RecordExpr(fields);
            }
            // "message" is optional and defaults to "unknown error".
            case "Error" -> new Expr.Error(node.has("message") ? node.get("message").asText() : "unknown error");
            default -> throw new AuthzParseException("Unknown expression kind: " + kind);
        };
    }

    // ── Literals ──────────────────────────────────────────────────────────────

    /**
     * Parses a JSON literal value.
     * Formats:
     * - {"Bool": true}
     * - {"Long": 42}
     * - {"String": "foo"}
     * - {"EntityUID": {"type": "User", "id": "123"}}
     * - {"Set": [...]}
     * - {"Record": {...}}
     * - {"Extension": {"fn": "ip", "arg": "192.168.1.1"}}
     */
    private static Expr parseLiteral(JsonNode valueNode) {
        // Keys are tested in a fixed order and the first match wins. For example, {"Bool": true,
        // "Long": 1} is read as a boolean.
        if (valueNode.has("Bool")) {
            // asBoolean does not reject non-boolean nodes; Jackson coerces them and falls back to
            // false.
            return Expr.val(valueNode.get("Bool").asBoolean());
        }
        if (valueNode.has("Long")) {
            // asLong coerces loosely. A fractional 4.7 becomes 4, and non-numeric text becomes 0.
            return Expr.val(valueNode.get("Long").asLong());
        }
        if (valueNode.has("String")) {
            return Expr.val(valueNode.get("String").asText());
        }
        if (valueNode.has("EntityUID")) {
            EntityUID uid = parseEntityUID(valueNode.get("EntityUID"));
            return Expr.val(uid);
        }
        // Set elements go back through parseLiteral, so each must itself be a typed wrapper like
        // {"Long": 1}, not a "kind" node. The result is a SetExpr rather than a single Lit.
        if (valueNode.has("Set")) {
            List<Expr> elements = new ArrayList<>();
            for (JsonNode el : valueNode.get("Set")) {
                elements.add(parseLiteral(el));
            }
            return new Expr.SetExpr(elements);
        }
        // Record values are likewise parsed as literal wrappers, in JSON key order.
        if (valueNode.has("Record")) {
            Map<String, Expr> fields = new LinkedHashMap<>();
            valueNode.get("Record").fields().forEachRemaining(entry ->
                fields.put(entry.getKey(), parseLiteral(entry.getValue()))
            );
            return new Expr.RecordExpr(fields);
        }
        if (valueNode.has("Extension")) {
            JsonNode extNode = valueNode.get("Extension");
            String fn = extNode.get("fn").asText();
            String arg = extNode.get("arg").asText();
            // Parse the extension value at parse time
            Object parsed = switch (fn) {
                case "ip" -> IpAddress.parse(arg);
                case "decimal" -> AuthzDecimal.parse(arg);
                case "datetime" -> AuthzDatetime.parse(arg);
                case "duration" -> AuthzDuration.parse(arg);
                // For an unrecognised function name, the raw argument string is stored unparsed.
                default -> arg;
            };
            // The parsed object is tagged with its function name, so later code can tell which
            // extension type it holds.
            return new Expr.Lit(new Value.ExtensionValue(fn, parsed));
        }
        // The message includes the whole offending node to show which wrapper was unrecognised.
        throw new AuthzParseException("Unknown literal value format: " + valueNode);
    }

    /**
     * Both "type" and "id" are required; if either is missing, get returns null and
     * NullPointerException follows. Because asText is used, a numeric id such as 123 becomes
     * "123".
     */
    private static EntityUID parseEntityUID(JsonNode node) {
        return new EntityUID(node.get("type").asText(), node.get("id").asText());
    }
}
