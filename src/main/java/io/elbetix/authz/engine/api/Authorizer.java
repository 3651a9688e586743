/*
 * Decides one request against a policy set. It can first check the request against a schema, then
 * evaluates every policy and combines the satisfied permits and forbids into a Response with
 * diagnostics. The extension registry and the optional validator are the only state, and neither
 * changes after construction. isAuthorizedPartial runs the same schema check, then hands the whole
 * set to a partial evaluator.
 */
package io.elbetix.authz.engine.api;

import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.errors.EvaluationException;
import io.elbetix.authz.engine.errors.SchemaValidationException;
import io.elbetix.authz.engine.eval.DiagnosticsCollector;
import io.elbetix.authz.engine.eval.Evaluator;
import io.elbetix.authz.engine.eval.PartialEvaluator;
import io.elbetix.authz.engine.eval.PartialResponse;
import io.elbetix.authz.engine.extensions.ExtensionRegistry;
import io.elbetix.authz.engine.schema.AuthzSchema;
import io.elbetix.authz.engine.schema.SchemaValidator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Authorizer {
    private final ExtensionRegistry extensions;
    private final SchemaValidator validator;

    public Authorizer() {
        this(ExtensionRegistry.standard());
    }

    public Authorizer(ExtensionRegistry extensions) {
        this.extensions = extensions;
        // Without a schema, no request validation is done.
        this.validator = null;
    }

    public Authorizer(ExtensionRegistry extensions, AuthzSchema schema) {
        this.extensions = extensions;
        // A null schema is allowed and means no validation.
        this.validator = schema != null ? new SchemaValidator(schema) : null;
    }

    public Response isAuthorized(Request request, PolicySet policySet, Entities entities) {
        Evaluator eval = new Evaluator(request, entities, extensions);
        DiagnosticsCollector collector = new DiagnosticsCollector();

        // Schema errors end the call with an exception before any policy is evaluated, instead of
        // producing a DENY.
        if (validator != null) {
            List<String> errors = validator.validateRequest(request);
            if (!errors.isEmpty()) {
                throw new SchemaValidationException(errors);
            }
        }

        // Insertion-ordered sets keep the determining policies in the policy set's iteration
        // order.
        Set<PolicyId> permitReasons = new LinkedHashSet<>();
        Set<PolicyId> forbidReasons = new LinkedHashSet<>();

        for (Policy policy : policySet) {
            try {
                boolean satisfied = eval.evaluate(policy);
                if (satisfied) {
                    if (policy.effect() == Effect.PERMIT) {
                        permitReasons.add(policy.id());
                        collector.addPermitDeterminingPolicy(policy.id());
                    } else {
                        forbidReasons.add(policy.id());
                        collector.addForbidDeterminingPolicy(policy.id());
                    }
                    // Annotations are recorded only for satisfied policies that have at least one
                    // annotation.
                    if (!policy.annotations().isEmpty()) {
                        collector.addAnnotation(policy.id(),
                            Diagnostics.PolicyAnnotation.from(policy.annotations()));
                    }
                }
            } catch (EvaluationException e) {
                // A policy whose evaluation fails is recorded as an error and joins neither set,
                // so it never counts toward ALLOW or a forbid-based DENY.
                collector.addError(policy.id(), e);
            }
        }

        final Decision decision;
        final Set<PolicyId> determining;

        // Forbid overrides permit: if permit p1 and forbid f1 are both satisfied, the result is
        // DENY with determining {f1}. If no policy is satisfied, the result is DENY with no
        // determining policies.
        if (!forbidReasons.isEmpty()) {
            decision = Decision.DENY;
            determining = forbidReasons;
        } else if (!permitReasons.isEmpty()) {
            decision = Decision.ALLOW;
            determining = permitReasons;
        } else {
            decision = Decision.DENY;
            determining = Set.of();
        }

        return new Response(decision, collector.build(determining));
    }

    public PartialResponse isAuthorizedPartial(Request request, PolicySet policySet, Entities entities) {
        if (validator != null) {
            List<String> errors = validator.validateRequest(request);
            if (!errors.isEmpty()) {
                throw new SchemaValidationException(errors);
            }
        }
        PartialEvaluator eval = new PartialEvaluator(request, entities, extensions);
        return eval.evaluate(policySet);
    }
}
