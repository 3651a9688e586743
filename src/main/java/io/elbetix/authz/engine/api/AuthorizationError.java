/*
 * Pairs a policy ID with the failure from evaluating it. The two-argument constructor copies the
 * failure's kind and message into their own components.
 */
package io.elbetix.authz.engine.api;

import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.errors.ErrorKind;
import io.elbetix.authz.engine.errors.EvaluationException;

public record AuthorizationError(
    PolicyId policyId,
    ErrorKind kind,
    String message,
    EvaluationException error
) {
    public AuthorizationError(PolicyId policyId, EvaluationException error) {
        this(policyId, error.kind(), error.getMessage(), error);
    }
}
