/*
 * Keeps an immutable, insertion-ordered collection of policies plus a separate map of templates.
 * addTemplate and link never change the receiver; they return a new set, and link turns a template
 * into a regular policy by attaching slot bindings. IDs are unique across both maps. Iteration,
 * size and get cover only the regular policies, so templates are never evaluated directly.
 */
package io.elbetix.authz.engine.ast;

import io.elbetix.authz.engine.entity.EntityUID;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PolicySet implements Iterable<Policy> {
    private final Map<PolicyId, Policy> policies;
    private final Map<PolicyId, Policy> templates;

    private PolicySet(Map<PolicyId, Policy> policies,
            Map<PolicyId, Policy> templates) {
        // Defensive LinkedHashMap copies keep insertion order, which fixes the order in which
        // policies are evaluated and reported.
        this.policies = Collections.unmodifiableMap(new LinkedHashMap<>(policies));
        this.templates = Collections.unmodifiableMap(new LinkedHashMap<>(templates));
    }

    public static PolicySet of(Collection<Policy> policies) {
        Map<PolicyId, Policy> map = new LinkedHashMap<>();
        for (Policy p : policies) {
            // A repeated ID throws instead of letting the later policy replace the earlier one.
            if (map.containsKey(p.id())) {
                throw new IllegalArgumentException("Duplicate policy ID: " + p.id());
            }
            map.put(p.id(), p);
        }
        return new PolicySet(map, Map.of());
    }

    public static PolicySet empty() {
        return new PolicySet(Map.of(), Map.of());
    }

    public PolicySet addTemplate(Policy template) {
        // A policy without any Slot node is refused as a template.
        if (!template.isTemplate()) {
            throw new IllegalArgumentException(
                "Policy " + template.id() + " is not a template (contains no slots)");
        }
        // The ID must be free in both maps, so a template and a policy never share an ID.
        if (templates.containsKey(template.id()) || policies.containsKey(template.id())) {
            throw new IllegalArgumentException("Duplicate ID: " + template.id());
        }
        Map<PolicyId, Policy> newTemplates = new LinkedHashMap<>(templates);
        newTemplates.put(template.id(), template);
        return new PolicySet(policies, newTemplates);
    }

    public PolicySet link(PolicyId templateId, PolicyId newPolicyId,
            Map<SlotId, EntityUID> slotEnv) {
        return link(templateId, newPolicyId, slotEnv, null);
    }

    public PolicySet link(PolicyId templateId, PolicyId newPolicyId,
            Map<SlotId, EntityUID> slotEnv, Map<String, String> annotations) {
        Policy template = templates.get(templateId);
        if (template == null) {
            throw new IllegalArgumentException("Template not found: " + templateId);
        }
        if (policies.containsKey(newPolicyId) || templates.containsKey(newPolicyId)) {
            throw new IllegalArgumentException("Duplicate ID: " + newPolicyId);
        }
        // Null annotations inherit the template's annotations; an empty map replaces them with
        // none.
        Map<String, String> effectiveAnnotations = annotations != null
            ? annotations : template.annotations();
        // The linked policy reuses the template's effect and condition, records templateId, and
        // takes its slot values from slotEnv.
        Policy linked = new Policy(newPolicyId, template.effect(), template.condition(),
            slotEnv, effectiveAnnotations, templateId);
        Map<PolicyId, Policy> newPolicies = new LinkedHashMap<>(policies);
        newPolicies.put(newPolicyId, linked);
        // For example, linking template t under new ID p2 returns a set whose iteration includes
        // p2, while t stays a template.
        return new PolicySet(newPolicies, templates);
    }

    public Policy get(PolicyId id) {
        return policies.get(id);
    }

    public Policy getTemplate(PolicyId id) {
        return templates.get(id);
    }

    public int size() {
        return policies.size();
    }

    public int templateCount() {
        return templates.size();
    }

    public Collection<Policy> policies() {
        return policies.values();
    }

    public Collection<Policy> templates() {
        return templates.values();
    }

    @Override
    public Iterator<Policy> iterator() {
        return policies.values().iterator();
    }
}
