/*
 * Round-trips policy sets through PolicyJsonExporter and PolicyJsonParser. The first case exports
 * the JSON fixture set and checks each policy field, each template's condition and the reasons for
 * every request in JsonPolicySetTest. The second runs one literal per extension through the cycle
 * and requires the same Value back.
 */
package io.elbetix.authz.engine.parser;

import static io.elbetix.authz.engine.support.Fixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.value.Value;

import org.junit.jupiter.api.Test;

class PolicyJsonTest {
    @Test
    void exportedSetReadsBackTheSame() {
        PolicySet original = JsonPolicySetTest.FROM_JSON;
        PolicySet back = PolicyJsonParser.parse(PolicyJsonExporter.export(original));
        assertEquals(original.size(), back.size());
        // Comparing field by field shows which field changed, and templateId and slotEnv cover the
        // linked policy.
        for (Policy policy : original) {
            Policy copy = back.get(policy.id());
            assertEquals(policy.effect(), copy.effect());
            assertEquals(policy.annotations(), copy.annotations());
            assertEquals(policy.condition(), copy.condition());
            assertEquals(policy.templateId(), copy.templateId());
            assertEquals(policy.slotEnv(), copy.slotEnv());
        }
        for (Policy template : original.templates()) {
            assertEquals(template.condition(), back.getTemplate(template.id()).condition());
        }
        // Reasons, not decisions, are compared, so a forbid that no longer fires cannot pass as a
        // DENY.
        for (Request request : JsonPolicySetTest.REQUESTS) {
            assertEquals(
                new Authorizer().isAuthorized(request, original, PolicyTextTest.ENTITIES).reasons(),
                new Authorizer().isAuthorized(request, back, PolicyTextTest.ENTITIES).reasons());
        }
    }

    @Test
    void extensionLiteralsComeBackAsTheSameValues() {
        // The comparison is on parsed Values, so the exporter may write different text as long as
        // it parses back to the same value, as with decimal 1.5000.
        String[][] literals = {{"decimal", "1.5000"}, {"ip", "10.0.0.0/8"}, {"datetime", "2024-01-01T00:00:00.120Z"},
            {"duration", "1d2h3m4s5ms"}};
        for (String[] literal : literals) {
            PolicySet set = PolicyJsonParser.parse("""
                {"staticPolicies": {"p": {"effect": "permit", "conditions":
                  {"kind": "Literal", "value": {"Extension": {"fn": "%s", "arg": "%s"}}}}}}
                """.formatted(literal[0], literal[1]));
            // The condition is the bare literal, so the cast to Expr.Lit holds for both the
            // original and the reread set.
            Value value = ((Expr.Lit) set.policies().iterator().next().condition()).value();
            PolicySet back = PolicyJsonParser.parse(PolicyJsonExporter.export(set));
            assertEquals(value, ((Expr.Lit) back.policies().iterator().next().condition()).value(), literal[0]);
        }
    }
}
