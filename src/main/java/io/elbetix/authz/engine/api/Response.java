/*
 * Pairs a Decision with its Diagnostics; the accessors forward to the diagnostics.
 */
package io.elbetix.authz.engine.api;

import io.elbetix.authz.engine.ast.PolicyId;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record Response(Decision decision, Diagnostics diagnostics) {
    public boolean isAllowed() {
        return decision == Decision.ALLOW;
    }

    /**
     * Returns policy IDs, unlike Diagnostics.reasons(), which returns reason strings.
     */
    public Set<PolicyId> reasons() {
        return diagnostics.determiningPolicies();
    }

    public List<Diagnostics.PolicyError> errors() {
        return diagnostics.errors();
    }

    public Map<PolicyId, Diagnostics.PolicyAnnotation> annotations() {
        return diagnostics.annotations();
    }
}
