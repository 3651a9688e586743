package io.elbetix.authz.engine.validator;

import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.UnaryOp;

/**
 * RBAC (Role-Based Access Control) validator.
 *
 * <p>A policy is RBAC-compliant when its condition is built only from:
 *
 * <pre>
 *   literals, variables and slots
 *   &amp;&amp; and || over RBAC-compliant conditions
 *   ! over an RBAC-compliant condition
 *   == and in between primaries
 *   is checks on a primary
 *   set literals whose elements are primaries
 * </pre>
 *
 * <p>A primary is a literal, a variable, a slot or a set literal of primaries. Anything
 * else (unknowns, arithmetic, other comparisons, attribute access, ...) is not RBAC.
 */
public final class RbacValidator {

    private RbacValidator() {}

    /** Returns {@code true} if the policy uses only RBAC patterns. */
    public static boolean isRbac(Policy policy) {
        return isRbacExpr(policy.condition());
    }

    /**
     * Compound conditions (&&, ||, !) are allowed only at this level; under == and in, operands
     * must be primaries, so they cannot nest boolean logic.
     */
    private static boolean isRbacExpr(Expr expr) {
        return switch (expr) {
            case Expr.Lit l -> true; // any literal is acceptable
            case Expr.Var v -> true;
            case Expr.Slot s -> true;
            case Expr.Unknown u -> false;
            case Expr.And and -> isRbacExpr(and.left()) && isRbacExpr(and.right());
            case Expr.Or or -> isRbacExpr(or.left()) && isRbacExpr(or.right());
            // Only logical negation keeps a condition RBAC; any other unary operator rejects the
            // whole policy.
            case Expr.UnaryApp u -> u.op() == UnaryOp.NOT && isRbacExpr(u.arg());
            case Expr.BinaryApp b -> isRbacBinary(b);
            case Expr.Is is -> isRbacIs(is);
            // The elements must be primaries, not conditions, so a set holding an && expression is
            // rejected.
            case Expr.SetExpr set -> set.elements().stream().allMatch(RbacValidator::isRbacPrimary);
            // Attribute access, unknowns' relatives and every other Expr variant fall here and
            // reject the policy.
            default -> false;
        };
    }

    private static boolean isRbacBinary(Expr.BinaryApp b) {
        return switch (b.op()) {
            // For example, principal in Group::"admins" passes, but principal in (a && b) is
            // rejected.
            case EQ, IN -> {
                // Both operands must be primaries
                yield isRbacPrimary(b.arg1()) && isRbacPrimary(b.arg2());
            }
            default -> false; // operators other than == and in break RBAC
        };
    }

    /**
     * A primary is a literal, variable, slot or set of primaries; nested sets are checked element
     * by element.
     */
    private static boolean isRbacPrimary(Expr expr) {
        return switch (expr) {
            case Expr.Var v -> true;
            case Expr.Slot s -> true;
            case Expr.Lit l -> true;
            case Expr.SetExpr s -> s.elements().stream().allMatch(RbacValidator::isRbacPrimary);
            default -> false;
        };
    }

    /**
     * Only the tested operand is checked, so an is check on an operator result is rejected.
     */
    private static boolean isRbacIs(Expr.Is is) {
        // is-type checks are allowed on any primary
        return isRbacPrimary(is.expr());
    }
}
