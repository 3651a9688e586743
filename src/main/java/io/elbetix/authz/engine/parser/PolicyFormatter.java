/*
 * Turns a parsed policy set, or a single policy or expression, back into policy-language text,
 * writing into one shared StringBuilder. The public entry points create the builder and hand it to
 * the private formatters, which append to it and return nothing. Each policy becomes optional
 * annotation lines, an effect header and an optional `when` block ending in a semicolon.
 * Expressions are printed by a recursive walk that passes down an integer precedence context, so
 * parentheses appear only where the child binds more loosely than its position allows. Values,
 * entity references and quoted strings share one escaping helper.
 */
package io.elbetix.authz.engine.parser;

import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.value.Value;

import java.util.Set;

/// Formats a [PolicySet] back to Cedar text (`.cedar` format).
///
/// - 2-space indentation of the condition
/// - `@annotation("value")` on separate lines before the policy signature
/// - Conditions in `when { }` blocks
/// - Expressions formatted with proper spacing
/// - EntityUID as `Type::"id"`
///
/// ```java
/// String cedarText = PolicyFormatter.format(policySet);
/// ```
public final class PolicyFormatter {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private PolicyFormatter() {}

    /// Format a [PolicySet] (policies, then templates) to Cedar text.
    public static String format(PolicySet policySet) {
        var sb = new StringBuilder();
        // One flag spans both loops, so the blank-line separator goes between every pair of
        // adjacent entries, including the join between the last policy and the first template, and
        // never before the first; an empty set yields an empty string.
        var first = true;
        for (var policy : policySet.policies()) {
            if (!first) {
                sb.append("\n\n");
            }
            first = false;
            formatPolicy(policy, sb);
        }
        // Templates are written after all policies, with the same layout.
        for (var template : policySet.templates()) {
            if (!first) {
                sb.append("\n\n");
            }
            first = false;
            formatPolicy(template, sb);
        }
        return sb.toString();
    }

    /// Format a single [Policy] to Cedar text.
    public static String formatPolicy(Policy policy) {
        // Uses a fresh builder, so the result holds just this one policy with no leading
        // separator.
        var sb = new StringBuilder();
        formatPolicy(policy, sb);
        return sb.toString();
    }

    private static void formatPolicy(Policy policy, StringBuilder sb) {
        // Annotations
        for (var ann : policy.annotations().entrySet()) {
            // The annotation key is written unescaped while the value is escaped; an empty value
            // gives a bare `@key` line with no parentheses.
            sb.append("@").append(ann.getKey());
            if (!ann.getValue().isEmpty()) {
                sb.append("(\"").append(escapeString(ann.getValue())).append("\")");
            }
            sb.append("\n");
        }

        // Effect + scope
        sb.append(policy.effect() == Effect.PERMIT ? "permit" : "forbid");
        // The header always names the three variables bare, so every constraint this output
        // carries comes from the condition block.
        sb.append("(principal, action, resource)");

        // Condition block
        var cond = policy.condition();
        // A trivially true condition drops the whole block, so a policy whose condition is literal
        // `true` prints as `permit(principal, action, resource);`.
        if (!isTriviallyTrue(cond)) {
            // The expression is printed on a single line, so the two-space indent after the brace
            // is the only indentation it gets.
            sb.append("\nwhen {\n  ");
            formatExpr(cond, sb, 0);
            sb.append("\n}");
        }

        // The semicolon is appended in both branches, after `}` or straight after the header.
        sb.append(";");
    }

    /// Check if an expression is trivially true (literal `true` or a conjunction of trivially true operands).
    private static boolean isTriviallyTrue(Expr expr) {
        // Literal `false` returns false here, and so does any non-boolean literal, since only a
        // BoolValue is inspected.
        if (expr instanceof Expr.Lit lit && lit.value() instanceof Value.BoolValue bv) {
            return bv.value();
        }
        if (expr instanceof Expr.And and) {
            // Both sides must qualify: `true && (true && true)` gives true, while `true && x`
            // gives false because a variable falls through to the final return.
            return isTriviallyTrue(and.left()) && isTriviallyTrue(and.right());
        }
        return false;
    }

    /// Format an expression tree to Cedar text.
    public static String formatExpr(Expr expr) {
        var sb = new StringBuilder();
        // Starting at context 0 means the outermost expression is never wrapped in parentheses.
        formatExpr(expr, sb, 0);
        return sb.toString();
    }

    /// Operator precedence (higher = tighter binding).
    /// Used to decide when parentheses are needed.
    private static void formatExpr(Expr expr, StringBuilder sb, int prec) {
        // The context scale is 0 for top level or a comma-separated slot, 1 for `||` operands, 2
        // for `&&`, 3 for the comparison level, 4 for comparison operands, 5 for `+`/`-`, 6 for
        // `*`, 7 for unary operands and 8 for the receiver of `.`, `[]` or a method call; each
        // case wraps itself when the context exceeds its own level.
        switch (expr) {
            case Expr.Lit lit -> formatValue(lit.value(), sb);

            // The variable's enum constant name is written in lower case.
            case Expr.Var v -> sb.append(v.variable().name().toLowerCase());

            // Slots print as `?` followed by the slot enum constant name in lower case.
            case Expr.Slot slot -> sb.append("?").append(slot.slotId().name().toLowerCase());

            // Unknowns are written inside block-comment markers with their name.
            case Expr.Unknown unknown -> sb.append("/* unknown(").append(unknown.name()).append(") */");

            case Expr.If ifExpr -> {
                // An `if` is wrapped at any context above 0, so `1 + (if a then 1 else 2)` keeps
                // its parentheses; test and branches are printed at 0 because the keywords delimit
                // them.
                var needsParens = prec > 0;
                if (needsParens) sb.append("(");
                sb.append("if ");
                formatExpr(ifExpr.test(), sb, 0);
                sb.append(" then ");
                formatExpr(ifExpr.then(), sb, 0);
                sb.append(" else ");
                formatExpr(ifExpr.else_(), sb, 0);
                if (needsParens) sb.append(")");
            }

            case Expr.Or or -> {
                // The left operand goes at 1 and the right at 2, making `||` left-associative in
                // print: `(a || b) || c` prints as `a || b || c`, while `a || (b || c)` keeps its
                // parentheses because 2 > 1.
                var needsParens = prec > 1;
                if (needsParens) sb.append("(");
                formatExpr(or.left(), sb, 1);
                sb.append(" || ");
                formatExpr(or.right(), sb, 2);
                if (needsParens) sb.append(")");
            }

            case Expr.And and -> {
                // Skip trivially true operands
                if (isTriviallyTrue(and.left())) {
                    formatExpr(and.right(), sb, prec);
                    break;
                }
                if (isTriviallyTrue(and.right())) {
                    formatExpr(and.left(), sb, prec);
                    break;
                }
                // The right operand goes at 3, so a nested `&&` on the right is wrapped (3 > 2)
                // but one on the left is not.
                var needsParens = prec > 2;
                if (needsParens) sb.append("(");
                formatExpr(and.left(), sb, 2);
                sb.append(" && ");
                formatExpr(and.right(), sb, 3);
                if (needsParens) sb.append(")");
            }

            case Expr.UnaryApp unary -> {
                switch (unary.op()) {
                    case NOT -> {
                        sb.append("!");
                        // The operand goes at 7, so any binary or comparison operand is wrapped: a
                        // negated `a && b` prints as `!(a && b)`.
                        formatExpr(unary.arg(), sb, 7);
                    }
                    case NEG -> {
                        sb.append("-");
                        formatExpr(unary.arg(), sb, 7);
                    }
                    case IS_EMPTY -> {
                        // The receiver goes at 8, so `(a + b).isEmpty()` keeps its parentheses
                        // because 8 > 5.
                        formatExpr(unary.arg(), sb, 8);
                        sb.append(".isEmpty()");
                    }
                }
            }

            case Expr.BinaryApp bin -> formatBinaryApp(bin, sb, prec);

            case Expr.ExtensionCall ext -> {
                // Method-style extensions: ip.isIpv4() instead of isIpv4(ip)
                if (!ext.args().isEmpty() && isMethodStyleExtension(ext.functionName())) {
                    formatExpr(ext.args().get(0), sb, 8);
                    sb.append(".").append(ext.functionName()).append("(");
                    // Index 0 is already printed as the receiver, so the argument list starts at 1
                    // and the comma test uses `i > 1`.
                    for (var i = 1; i < ext.args().size(); i++) {
                        if (i > 1) sb.append(", ");
                        formatExpr(ext.args().get(i), sb, 0);
                    }
                    sb.append(")");
                } else {
                    // Function syntax lists every argument as `name(arg0, arg1, ...)`.
                    sb.append(ext.functionName()).append("(");
                    for (var i = 0; i < ext.args().size(); i++) {
                        if (i > 0) sb.append(", ");
                        formatExpr(ext.args().get(i), sb, 0);
                    }
                    sb.append(")");
                }
            }

            case Expr.GetAttr ga -> {
                // The target goes at 8, so a compound target is wrapped before the dot or bracket.
                formatExpr(ga.expr(), sb, 8);
                if (isSimpleIdent(ga.attr())) {
                    sb.append(".").append(ga.attr());
                } else {
                    // Names that are not plain identifiers or that clash with keywords use bracket
                    // form, so an attribute `first-name` prints as `x["first-name"]` and `if` as
                    // `x["if"]`.
                    sb.append("[\"").append(escapeString(ga.attr())).append("\"]");
                }
            }

            case Expr.HasAttr ha -> {
                // has, like and is sit at the comparison level, so they are parenthesized like
                // comparisons, as in `!(context has foo)`.
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                // The target is formatted at 8, so anything looser than member access is wrapped
                // before `has`.
                formatExpr(ha.expr(), sb, 8);
                sb.append(" has ");
                if (isSimpleIdent(ha.attr())) {
                    sb.append(ha.attr());
                } else {
                    sb.append("\"").append(escapeString(ha.attr())).append("\"");
                }
                if (needsParens) sb.append(")");
            }

            case Expr.Like like -> {
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                // The operand goes at 4, so a comparison on the left is parenthesized.
                formatExpr(like.expr(), sb, 4);
                // The pattern's stored original text is written between quotes exactly as held,
                // with no call to the escaping helper.
                sb.append(" like \"").append(like.pattern().original()).append("\"");
                if (needsParens) sb.append(")");
            }

            case Expr.Is is -> {
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                formatExpr(is.expr(), sb, 4);
                // The entity type is written by its name after `is`.
                sb.append(" is ").append(is.entityType().name());
                if (needsParens) sb.append(")");
            }

            case Expr.SetExpr set -> {
                sb.append("[");
                for (var i = 0; i < set.elements().size(); i++) {
                    if (i > 0) sb.append(", ");
                    // Elements sit between commas, so each starts again at context 0.
                    formatExpr(set.elements().get(i), sb, 0);
                }
                sb.append("]");
            }

            case Expr.RecordExpr rec -> {
                sb.append("{");
                var first = true;
                for (var entry : rec.fields().entrySet()) {
                    if (!first) sb.append(", ");
                    first = false;
                    // Record keys follow the same rule as attribute names: plain identifiers bare,
                    // anything else quoted and escaped.
                    if (isSimpleIdent(entry.getKey())) {
                        sb.append(entry.getKey());
                    } else {
                        sb.append("\"").append(escapeString(entry.getKey())).append("\"");
                    }
                    sb.append(": ");
                    formatExpr(entry.getValue(), sb, 0);
                }
                sb.append("}");
            }

            // Error nodes are written inside block-comment markers with their message.
            case Expr.Error error -> sb.append("/* error(").append(error.message()).append(") */");
        }
    }

    private static void formatBinaryApp(Expr.BinaryApp bin, StringBuilder sb, int prec) {
        // `==`, `<`, `<=` and `in` sit at level 3 and give both operands 4, so chained comparisons
        // are always parenthesized, as in `(a == b) == c`.
        switch (bin.op()) {
            case EQ -> {
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                formatExpr(bin.arg1(), sb, 4);
                sb.append(" == ");
                formatExpr(bin.arg2(), sb, 4);
                if (needsParens) sb.append(")");
            }
            case LESS -> {
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                formatExpr(bin.arg1(), sb, 4);
                sb.append(" < ");
                formatExpr(bin.arg2(), sb, 4);
                if (needsParens) sb.append(")");
            }
            case LESS_EQ -> {
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                formatExpr(bin.arg1(), sb, 4);
                sb.append(" <= ");
                formatExpr(bin.arg2(), sb, 4);
                if (needsParens) sb.append(")");
            }
            case ADD -> {
                var needsParens = prec > 5;
                if (needsParens) sb.append("(");
                // Addition and subtraction give the left operand 5 and the right 6, so `a - (b -
                // c)` keeps its parentheses while `(a - b) - c` prints as `a - b - c`.
                formatExpr(bin.arg1(), sb, 5);
                sb.append(" + ");
                formatExpr(bin.arg2(), sb, 6);
                if (needsParens) sb.append(")");
            }
            case SUB -> {
                var needsParens = prec > 5;
                if (needsParens) sb.append("(");
                formatExpr(bin.arg1(), sb, 5);
                sb.append(" - ");
                formatExpr(bin.arg2(), sb, 6);
                if (needsParens) sb.append(")");
            }
            case MUL -> {
                var needsParens = prec > 6;
                if (needsParens) sb.append("(");
                // Multiplication binds tighter: `(a + b) * c` keeps its parentheses because the
                // left context 6 exceeds the Add level 5.
                formatExpr(bin.arg1(), sb, 6);
                sb.append(" * ");
                formatExpr(bin.arg2(), sb, 7);
                if (needsParens) sb.append(")");
            }
            case IN -> {
                var needsParens = prec > 3;
                if (needsParens) sb.append("(");
                formatExpr(bin.arg1(), sb, 4);
                sb.append(" in ");
                formatExpr(bin.arg2(), sb, 4);
                if (needsParens) sb.append(")");
            }
            case CONTAINS -> {
                // The set and tag operators print in method syntax, with the receiver at 8 and the
                // argument at 0 inside the call's parentheses.
                formatExpr(bin.arg1(), sb, 8);
                sb.append(".contains(");
                formatExpr(bin.arg2(), sb, 0);
                sb.append(")");
            }
            case CONTAINS_ALL -> {
                formatExpr(bin.arg1(), sb, 8);
                sb.append(".containsAll(");
                formatExpr(bin.arg2(), sb, 0);
                sb.append(")");
            }
            case CONTAINS_ANY -> {
                formatExpr(bin.arg1(), sb, 8);
                sb.append(".containsAny(");
                formatExpr(bin.arg2(), sb, 0);
                sb.append(")");
            }
            case GET_TAG -> {
                formatExpr(bin.arg1(), sb, 8);
                sb.append(".getTag(");
                formatExpr(bin.arg2(), sb, 0);
                sb.append(")");
            }
            case HAS_TAG -> {
                formatExpr(bin.arg1(), sb, 8);
                sb.append(".hasTag(");
                formatExpr(bin.arg2(), sb, 0);
                sb.append(")");
            }
        }
    }

    private static void formatValue(Value value, StringBuilder sb) {
        switch (value) {
            // Booleans and longs use StringBuilder's decimal text, so a literal -5 prints as `-5`
            // with no extra operator.
            case Value.BoolValue bv -> sb.append(bv.value());
            case Value.LongValue lv -> sb.append(lv.value());
            // String literals are quoted and escaped with the same helper used for names.
            case Value.StringValue sv -> sb.append("\"").append(escapeString(sv.value())).append("\"");
            case Value.EntityUIDValue ev -> formatEntityUID(ev.value(), sb);
            case Value.SetValue sv -> {
                sb.append("[");
                var first = true;
                for (var el : sv.elements()) {
                    if (!first) sb.append(", ");
                    first = false;
                    // Set and record literals recurse through formatValue, not formatExpr, so
                    // nested values never receive precedence parentheses.
                    formatValue(el, sb);
                }
                sb.append("]");
            }
            case Value.RecordValue rv -> {
                sb.append("{");
                var first = true;
                for (var e : rv.fields().entrySet()) {
                    if (!first) sb.append(", ");
                    first = false;
                    // Record value keys are quoted on the same rule as record expression keys.
                    if (isSimpleIdent(e.getKey())) {
                        sb.append(e.getKey());
                    } else {
                        sb.append("\"").append(escapeString(e.getKey())).append("\"");
                    }
                    sb.append(": ");
                    formatValue(e.getValue(), sb);
                }
                sb.append("}");
            }
            // Extension values print as the function name called on the escaped, quoted text of
            // the inner object's toString.
            case Value.ExtensionValue ev ->
                sb
                    .append(ev.functionName())
                    .append("(\"")
                    .append(escapeString(ev.inner().toString()))
                    .append("\")");
        }
    }

    private static void formatEntityUID(EntityUID uid, StringBuilder sb) {
        // Entity references print as `Type::"id"`; only the id is escaped, the type name is
        // written as is.
        sb
            .append(uid.type().name())
            .append("::\"")
            .append(escapeString(uid.id().value()))
            .append("\"");
    }

    private static boolean isMethodStyleExtension(String name) {
        // The name set is built on every call and matched by exact, case-sensitive name; any other
        // extension prints in function syntax.
        return Set.of(
            "isIpv4",
            "isIpv6",
            "isLoopback",
            "isMulticast",
            "isInRange",
            "lessThan",
            "lessThanOrEqual",
            "greaterThan",
            "greaterThanOrEqual",
            "offset",
            "toDate",
            "toTime",
            "durationSince",
            "toMilliseconds",
            "toSeconds",
            "toMinutes",
            "toHours",
            "toDays"
        ).contains(name);
    }

    /**
     * Decides whether a key can appear unquoted: the policy language's identifiers are ASCII
     * letters, digits and underscores, not starting with a digit. Empty strings and the listed
     * keywords and variable names return false and get quoted.
     */
    private static boolean isSimpleIdent(String s) {
        // String.matches must match the whole string, so `a-b` fails even though it starts with a
        // letter.
        if (!s.matches("[a-zA-Z_][a-zA-Z_0-9]*")) return false;
        // Reserved words pass the pattern, so this second check sends them to the quoted form.
        return !Set.of(
            "if",
            "then",
            "else",
            "true",
            "false",
            "permit",
            "forbid",
            "when",
            "unless",
            "in",
            "has",
            "like",
            "is",
            "principal",
            "action",
            "resource",
            "context"
        ).contains(s);
    }

    private static String escapeString(String s) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; `a"b` becomes `a\"b`, not `a\\\"b`.
        return s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace("\0", "\\0");
    }
}
