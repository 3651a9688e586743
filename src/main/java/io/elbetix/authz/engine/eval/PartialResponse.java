package io.elbetix.authz.engine.eval;

import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.PolicyId;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of partial evaluation with residual policies.
 * <p>
 * Residual effects track whether each residual policy is a PERMIT or FORBID.
 * This is critical: with residual policies present, we can only claim
 * allow when zero FORBIDs could possibly fire — not just zero definite FORBIDs.
 * A residual FORBID could fire with concrete data, overriding definite PERMITs.
 */
public record PartialResponse(
        Set<PolicyId> definitePermits,
        Set<PolicyId> definiteForbids,
        Map<PolicyId, Expr> residualPolicies,
        Map<PolicyId, Effect> residualEffects,
        List<String> errors
) {
    
    /**
     * Convenience constructor.
     * Defaults residual effects to empty map.
     */
    public PartialResponse(
            Set<PolicyId> definitePermits,
            Set<PolicyId> definiteForbids,
            Map<PolicyId, Expr> residualPolicies,
            List<String> errors) {
        // With an empty effects map, residual policies count as neither permit nor forbid in
        // isDefiniteAllow and isDefiniteDeny.
        this(definitePermits, definiteForbids, residualPolicies, Map.of(), errors);
    }
    
    /**
     * Definite allow: at least one definite PERMIT, zero definite FORBIDs,
     * AND zero residual FORBIDs (a forbid could still fire).
     */
    public boolean isDefiniteAllow() {
        // Errors are not consulted by either check. The two checks are mutually exclusive, but
        // both can be false. For example, one definite permit plus one residual forbid is
        // undecided.
        if (definitePermits.isEmpty()) {
            return false;
        }
        if (!definiteForbids.isEmpty()) {
            return false;
        }
        // Residual forbids could still fire — cannot claim definite allow
        // if any residual is a FORBID effect
        for (var entry : residualEffects.entrySet()) {
            if (entry.getValue() == Effect.FORBID) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Definite deny: at least one definite FORBID, or no definite PERMIT
     * and no residual PERMIT that could produce an allow.
     */
    public boolean isDefiniteDeny() {
        // Any definite forbid wins regardless of permits or residuals.
        if (!definiteForbids.isEmpty()) {
            return true;
        }
        // If no definite permits and no residual permits, it's definitely deny
        boolean hasResidualPermits = residualEffects.values().stream()
                .anyMatch(e -> e == Effect.PERMIT);
        // With no definite permits and only residual forbids, the result is still a definite deny.
        return definitePermits.isEmpty() && !hasResidualPermits;
    }
}
