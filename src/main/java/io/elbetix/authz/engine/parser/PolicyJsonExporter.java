/*
 * Builds a Jackson tree for a policy set and renders it as indented JSON text, grouping entries
 * into static policies, templates and template links. export sorts each policy by whether it
 * carries a template id, then hands static policies and templates to exportPolicy. exportPolicy,
 * exportExpr and exportValue recurse down the condition tree, each returning a fresh ObjectNode.
 * Every node comes from the one shared static mapper, and any failure is rethrown as an
 * AuthzParseException.
 */
package io.elbetix.authz.engine.parser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.value.Value;

/// Exports a [PolicySet] to Cedar JSON format.
///
/// ```java
/// String json = PolicyJsonExporter.export(policySet);
/// ```
public final class PolicyJsonExporter {

    /**
     * One mapper serves every call; INDENT_OUTPUT makes writeValueAsString emit multi-line,
     * indented JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private PolicyJsonExporter() {}

    /// Export a [PolicySet] to Cedar JSON.
    public static String export(PolicySet policySet) {
        // Everything runs inside the try, so a failure from the tree building or from
        // serialization ends in the single catch below.
        try {
            var root = MAPPER.createObjectNode();

            // Static policies
            var staticPolicies = MAPPER.createObjectNode();
            var templateLinks = MAPPER.createArrayNode();

            for (var policy : policySet.policies()) {
                // A non-null template id marks a linked policy, recorded only by template id, new
                // id, slot values and annotations; every other policy is exported in full into
                // staticPolicies under its id, where a repeated id replaces the earlier entry.
                if (policy.templateId() != null) {
                    // Template-linked policy
                    var linkNode = MAPPER.createObjectNode();
                    linkNode.put("templateId", policy.templateId().value());
                    linkNode.put("newId", policy.id().value());

                    var values = MAPPER.createObjectNode();
                    for (var entry : policy.slotEnv().entrySet()) {
                        // Link value keys are `?` plus the slot enum constant name in lower case,
                        // each mapped to a type/id object.
                        values.set("?" + entry.getKey().name().toLowerCase(), exportEntityUID(entry.getValue()));
                    }
                    linkNode.set("values", values);

                    // Links get an annotations object only when they have annotations, unlike
                    // exportPolicy, which always writes one.
                    if (!policy.annotations().isEmpty()) {
                        var annNode = MAPPER.createObjectNode();
                        for (var entry : policy.annotations().entrySet()) {
                            annNode.put(entry.getKey(), entry.getValue());
                        }
                        linkNode.set("annotations", annNode);
                    }

                    templateLinks.add(linkNode);
                } else {
                    // Static policy
                    staticPolicies.set(policy.id().value(), exportPolicy(policy));
                }
            }

            // Jackson object nodes keep insertion order, so the output lists staticPolicies, then
            // templates, then templateLinks.
            root.set("staticPolicies", staticPolicies);

            // Templates
            var templates = MAPPER.createObjectNode();
            for (var template : policySet.templates()) {
                // Templates are keyed by id as well, so a repeated id keeps only the last
                // template.
                templates.set(template.id().value(), exportPolicy(template));
            }
            root.set("templates", templates);

            root.set("templateLinks", templateLinks);

            return MAPPER.writeValueAsString(root);
        } catch (Exception e) {
            // Every exception, checked or unchecked, is wrapped with its message and kept as the
            // cause.
            throw new AuthzParseException("Failed to export PolicySet to JSON: " + e.getMessage(), e);
        }
    }

    private static ObjectNode exportPolicy(Policy policy) {
        var node = MAPPER.createObjectNode();
        node.put("effect", policy.effect() == Effect.PERMIT ? "permit" : "forbid");

        // The annotations object is always present, empty when the policy has none.
        var annNode = MAPPER.createObjectNode();
        for (var entry : policy.annotations().entrySet()) {
            annNode.put(entry.getKey(), entry.getValue());
        }
        node.set("annotations", annNode);

        // The whole condition is stored as one expression tree under `conditions`.
        node.set("conditions", exportExpr(policy.condition()));

        if (!policy.slotEnv().isEmpty()) {
            var slotNode = MAPPER.createObjectNode();
            for (var entry : policy.slotEnv().entrySet()) {
                // Keys here are the raw slot enum constant names, without the `?` prefix or
                // lower-casing used for link values.
                slotNode.set(entry.getKey().name(), exportEntityUID(entry.getValue()));
            }
            node.set("slotEnv", slotNode);
        }

        return node;
    }

    /**
     * Each node carries a `kind` string naming the expression form, with child expressions nested
     * as recursive objects under fixed field names.
     */
    static ObjectNode exportExpr(Expr expr) {
        var node = MAPPER.createObjectNode();
        switch (expr) {
            case Expr.Lit lit -> {
                node.put("kind", "Literal");
                node.set("value", exportValue(lit.value()));
            }
            case Expr.Var var -> {
                node.put("kind", "Var");
                // The variable is stored as its enum constant name in lower case.
                node.put("variable", var.variable().name().toLowerCase());
            }
            case Expr.Slot slot -> {
                node.put("kind", "Slot");
                node.put("slotId", "?" + slot.slotId().name().toLowerCase());
            }
            case Expr.Unknown unknown -> {
                node.put("kind", "Unknown");
                node.put("name", unknown.name());
            }
            case Expr.If ifExpr -> {
                node.put("kind", "If");
                node.set("test", exportExpr(ifExpr.test()));
                node.set("then", exportExpr(ifExpr.then()));
                node.set("else", exportExpr(ifExpr.else_()));
            }
            case Expr.And andExpr -> {
                node.put("kind", "And");
                node.set("left", exportExpr(andExpr.left()));
                node.set("right", exportExpr(andExpr.right()));
            }
            case Expr.Or orExpr -> {
                node.put("kind", "Or");
                node.set("left", exportExpr(orExpr.left()));
                node.set("right", exportExpr(orExpr.right()));
            }
            case Expr.UnaryApp unary -> {
                node.put("kind", "UnaryApp");
                // Operators are stored by their enum constant name, for example `EQ` or
                // `CONTAINS_ANY`.
                node.put("op", unary.op().name());
                node.set("arg", exportExpr(unary.arg()));
            }
            case Expr.BinaryApp binary -> {
                node.put("kind", "BinaryApp");
                node.put("op", binary.op().name());
                node.set("arg1", exportExpr(binary.arg1()));
                node.set("arg2", exportExpr(binary.arg2()));
            }
            case Expr.ExtensionCall ext -> {
                node.put("kind", "ExtensionCall");
                // Arguments keep their call order in the `args` array.
                node.put("fn", ext.functionName());
                var args = MAPPER.createArrayNode();
                for (var arg : ext.args()) {
                    args.add(exportExpr(arg));
                }
                node.set("args", args);
            }
            case Expr.GetAttr getAttr -> {
                node.put("kind", "GetAttr");
                node.set("expr", exportExpr(getAttr.expr()));
                node.put("attr", getAttr.attr());
            }
            case Expr.HasAttr hasAttr -> {
                node.put("kind", "HasAttr");
                node.set("expr", exportExpr(hasAttr.expr()));
                node.put("attr", hasAttr.attr());
            }
            case Expr.Like like -> {
                node.put("kind", "Like");
                node.set("expr", exportExpr(like.expr()));
                // The pattern is exported as its stored original text.
                node.put("pattern", like.pattern().original());
            }
            case Expr.Is is -> {
                node.put("kind", "Is");
                node.set("expr", exportExpr(is.expr()));
                node.put("entityType", is.entityType().name());
            }
            case Expr.SetExpr setExpr -> {
                node.put("kind", "Set");
                var elements = MAPPER.createArrayNode();
                for (var el : setExpr.elements()) {
                    elements.add(exportExpr(el));
                }
                node.set("elements", elements);
            }
            case Expr.RecordExpr recordExpr -> {
                node.put("kind", "Record");
                var fields = MAPPER.createObjectNode();
                for (var entry : recordExpr.fields().entrySet()) {
                    // Field keys are copied verbatim, with no quoting or identifier check.
                    fields.set(entry.getKey(), exportExpr(entry.getValue()));
                }
                node.set("fields", fields);
            }
            case Expr.Error error -> {
                node.put("kind", "Error");
                // Error nodes keep their message.
                node.put("message", error.message());
            }
        }
        return node;
    }

    /**
     * Each value becomes a single-key object whose key names the value type, so a long 5 exports
     * as `{"Long": 5}` and an entity reference as `{"EntityUID": {"type": ..., "id": ...}}`.
     */
    static ObjectNode exportValue(Value value) {
        var node = MAPPER.createObjectNode();
        switch (value) {
            case Value.BoolValue b -> node.put("Bool", b.value());
            case Value.LongValue l -> node.put("Long", l.value());
            case Value.StringValue s -> node.put("String", s.value());
            case Value.EntityUIDValue e -> node.set("EntityUID", exportEntityUID(e.value()));
            case Value.SetValue s -> {
                var arr = MAPPER.createArrayNode();
                for (var el : s.elements()) {
                    // Set elements recurse, so nested sets and records keep their full structure.
                    arr.add(exportValue(el));
                }
                node.set("Set", arr);
            }
            case Value.RecordValue r -> {
                var rec = MAPPER.createObjectNode();
                for (var entry : r.fields().entrySet()) {
                    rec.set(entry.getKey(), exportValue(entry.getValue()));
                }
                node.set("Record", rec);
            }
            case Value.ExtensionValue ext -> {
                var extNode = MAPPER.createObjectNode();
                extNode.put("fn", ext.functionName());
                // Extension values keep the function name and the inner object's toString text as
                // `arg`.
                extNode.put("arg", ext.inner().toString());
                node.set("Extension", extNode);
            }
        }
        return node;
    }

    /**
     * Entity references become a two-field object holding the type name and the id string.
     */
    private static ObjectNode exportEntityUID(EntityUID uid) {
        var node = MAPPER.createObjectNode();
        node.put("type", uid.type().name());
        node.put("id", uid.id().value());
        return node;
    }
}
