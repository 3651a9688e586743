/*
 * Gathers diagnostic data while policies are evaluated, then snapshots it into an immutable
 * Diagnostics via build. Permit and forbid policy ids go into insertion-ordered sets, so repeats
 * collapse. Errors go into a list that keeps duplicates. Annotations are keyed by policy id.
 */
package io.elbetix.authz.engine.eval;

import io.elbetix.authz.engine.api.Diagnostics;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.errors.ErrorKind;
import io.elbetix.authz.engine.errors.EvaluationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Mutable builder that accumulates diagnostic data during evaluation, then produces a {@link Diagnostics} object. */
public final class DiagnosticsCollector {

    private final Set<PolicyId> permitPolicies = new LinkedHashSet<>();
    private final Set<PolicyId> forbidPolicies = new LinkedHashSet<>();
    private final List<Diagnostics.PolicyError> errors = new ArrayList<>();
    private final Map<PolicyId, Diagnostics.PolicyAnnotation> annotations = new LinkedHashMap<>();

    public void addPermitDeterminingPolicy(PolicyId policyId) {
        permitPolicies.add(policyId);
    }

    public void addForbidDeterminingPolicy(PolicyId policyId) {
        forbidPolicies.add(policyId);
    }

    /**
     * A second annotation for the same policy id replaces the first, and the id keeps its original
     * position in iteration order.
     */
    public void addAnnotation(PolicyId policyId, Diagnostics.PolicyAnnotation annotation) {
        annotations.put(policyId, annotation);
    }

    public void addError(PolicyId policyId, EvaluationException ex) {
        errors.add(new Diagnostics.PolicyError(policyId, ex.kind(), ex.getMessage()));
    }

    /**
     * Schema errors belong to no single policy, so their PolicyError carries a null policy id.
     */
    public void addSchemaError(String message) {
        errors.add(new Diagnostics.PolicyError(null, ErrorKind.SCHEMA_VALIDATION, message));
    }

    /**
     * Each collection is copied into a fresh container before wrapping, so later add calls do not
     * change an already built Diagnostics.
     */
    public Diagnostics build(Set<PolicyId> determiningPolicies) {
        return new Diagnostics(
            Collections.unmodifiableSet(new LinkedHashSet<>(determiningPolicies)),
            Collections.unmodifiableSet(new LinkedHashSet<>(permitPolicies)),
            Collections.unmodifiableSet(new LinkedHashSet<>(forbidPolicies)),
            Collections.unmodifiableList(new ArrayList<>(errors)),
            Collections.unmodifiableMap(new LinkedHashMap<>(annotations))
        );
    }
}
