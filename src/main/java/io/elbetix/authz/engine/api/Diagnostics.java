/*
 * Explains how a decision was reached: the determining policies, the satisfied permits and
 * forbids, per-policy errors and annotations. Helpers merge the permit and forbid sets and extract
 * readable reasons.
 */
package io.elbetix.authz.engine.api;

import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.errors.ErrorKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record Diagnostics(
    Set<PolicyId> determiningPolicies,
    Set<PolicyId> permitDeterminingPolicies,
    Set<PolicyId> forbidDeterminingPolicies,
    List<PolicyError> errors,
    Map<PolicyId, PolicyAnnotation> annotations
) {
    public Diagnostics(Set<PolicyId> determiningPolicies, Set<PolicyId> permitDeterminingPolicies,
            Set<PolicyId> forbidDeterminingPolicies, List<PolicyError> errors) {
        // Callers without annotations get an empty, immutable map.
        this(determiningPolicies, permitDeterminingPolicies, forbidDeterminingPolicies, errors, Map.of());
    }

    public static Diagnostics empty() {
        return new Diagnostics(Set.of(), Set.of(), Set.of(), List.of(), Map.of());
    }

    public Set<PolicyId> allDeterminingPolicies() {
        // Permits come first, then forbids, each in its own set's iteration order; the result is a
        // new read-only set.
        Set<PolicyId> all = new LinkedHashSet<>(permitDeterminingPolicies);
        all.addAll(forbidDeterminingPolicies);
        return Collections.unmodifiableSet(all);
    }

    public List<String> reasons() {
        List<String> r = new ArrayList<>();
        // Only determining policies contribute, in their order. A policy without a reason
        // annotation is skipped, so the list can be shorter than the set.
        for (PolicyId id : determiningPolicies) {
            var ann = annotations.get(id);
            if (ann != null && ann.reason() != null) {
                r.add(ann.reason());
            }
        }
        return r;
    }

    public record PolicyError(PolicyId policyId, ErrorKind kind, String message) {
    }

    public record PolicyAnnotation(Map<String, String> all) {
        public PolicyAnnotation {
            // Map.copyOf makes the annotations immutable and throws on null keys or values.
            all = Map.copyOf(all);
        }

        public String reason() {
            return all.get("reason");
        }

        public String advice() {
            return all.get("advice");
        }

        public static PolicyAnnotation from(Map<String, String> annotations) {
            return new PolicyAnnotation(annotations);
        }
    }
}
