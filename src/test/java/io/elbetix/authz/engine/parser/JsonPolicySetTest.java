/*
 * Checks that a policy set read from JSON behaves like the same policies written as text,
 * comparing each JSON policy with its text twin over a list of requests. Further cases cover
 * action groups in the scope, Literal tokens in like patterns, unless conditions, and the parse
 * errors for malformed input.
 */
package io.elbetix.authz.engine.parser;

import static io.elbetix.authz.engine.support.Fixtures.read;
import static io.elbetix.authz.engine.support.Fixtures.request;
import static io.elbetix.authz.engine.support.Fixtures.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Decision;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.api.Response;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.ast.SlotId;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsonPolicySetTest {
    static final PolicySet FROM_JSON = JsonPolicySetParser.parse(read("policyset.json"));

    /**
     * The requests vary principal, resource, action and the two context arguments, and the first
     * test demands that each policy be satisfied by at least one of them.
     */
    static final List<Request> REQUESTS = List.of(
        request("alice", "view", "p1", true, 9), request("alice", "view", "p1", false, 9),
        request("bob", "view", "p2", true, 9), request("bob", "view", "p2", true, 21),
        request("bob", "edit", "p2", true, 9), request("bob", "view", "p2", true, -1));

    static Response authorize(Request request, Policy policy) {
        // Each policy is authorized on its own against the entity store PolicyTextTest uses.
        return new Authorizer().isAuthorized(request, PolicySet.of(List.of(policy)), PolicyTextTest.ENTITIES);
    }

    static Decision decide(Request request, Policy policy) {
        return authorize(request, policy).decision();
    }

    @Test
    void decidesLikeTheSamePoliciesWrittenAsText() {
        // The text declares the template tpl, and linking it here as alice-trip with principal
        // alice and resource Album trip gives fromText a policy under each JSON policy id.
        PolicySet fromText = AuthzPolicyBuilder.parse(read("policyset-as-text.txt")).link(new PolicyId("tpl"),
            new PolicyId("alice-trip"), Map.of(SlotId.PRINCIPAL, uid("User", "alice"), SlotId.RESOURCE, uid("Album", "trip")));
        assertEquals(4, FROM_JSON.size());
        assertEquals(1, FROM_JSON.templateCount());
        for (Policy policy : FROM_JSON) {
            boolean satisfiedOnce = false;
            for (Request request : REQUESTS) {
                // The determining set tells a satisfied forbid from an unsatisfied policy.
                var reasons = authorize(request, policy).reasons();
                // Reasons are compared instead of decisions because, for a lone policy, a forbid
                // that fires and a policy that does not both give DENY, and only the first lists
                // itself.
                assertEquals(authorize(request, fromText.get(policy.id())).reasons(), reasons, policy.id() + " " + request);
                satisfiedOnce |= !reasons.isEmpty();
            }
            // A policy that is never satisfied would pass the comparison trivially, so at least
            // one request must name it as a reason.
            assertTrue(satisfiedOnce, policy.id().value());
        }
    }

    @Test
    void anActionGroupInTheScopeTakesInItsActions() {
        // The action scope is in Action read, and view's parent link to read in the entity store
        // below is what lets a view request match.
        PolicySet set = JsonPolicySetParser.parse("""
            {"staticPolicies": {"p": {"effect": "permit",
              "action": {"op": "in", "entities": [{"type": "Action", "id": "read"}]}}}}""");
        Entities actions = Entities.create(List.of(new Entity(uid("Action", "view"), Map.of(), Set.of(uid("Action", "read")))));
        Request request = new Request(uid("User", "alice"), uid("Action", "view"), uid("Photo", "p1"));
        assertEquals(Decision.ALLOW, new Authorizer().isAuthorized(request, set, actions).decision());
    }

    static Decision decideWhen(String body) {
        PolicySet set = JsonPolicySetParser.parse("""
            {"staticPolicies": {"p": {"effect": "permit", "conditions": [%s]}}}""".formatted(body));
        return decide(request("alice", "view", "p1", true, 9), set.get(new PolicyId("p")));
    }

    @Test
    void aLiteralLikeTokenMatchesOnlyItsOwnCharacters() {
        // After Java and JSON unescaping, the Literal is a*b followed by one backslash, and a
        // Literal token matches its characters exactly, so the star is not a wildcard.
        String pattern = "\"pattern\": [{\"Literal\": \"a*b\\\\\"}]";
        // aXXb would match if the star were a wildcard, so DENY shows it is not.
        assertEquals(Decision.DENY, decideWhen("{\"kind\": \"when\", \"body\": {\"like\": {\"left\": {\"Value\": \"aXXb\\\\\"}, " + pattern + "}}}"));
        assertEquals(Decision.ALLOW, decideWhen("{\"kind\": \"when\", \"body\": {\"like\": {\"left\": {\"Value\": \"a*b\\\\\"}, " + pattern + "}}}"));
    }

    @Test
    void unlessNegatesItsBody() {
        // unless with a true body denies and with a false body allows.
        assertEquals(Decision.DENY, decideWhen("{\"kind\": \"unless\", \"body\": {\"Value\": true}}"));
        assertEquals(Decision.ALLOW, decideWhen("{\"kind\": \"unless\", \"body\": {\"Value\": false}}"));
    }

    @Test
    void malformedDocumentsGiveParseErrors() {
        // Truncated JSON, a policy with no effect, and a link that binds ?principal but not
        // ?resource each fail with their own message.
        var malformed = assertThrows(AuthzParseException.class, () -> JsonPolicySetParser.parse("{\"staticPolicies\": "));
        assertTrue(malformed.getMessage().startsWith("Failed to parse"), malformed.getMessage());
        var noEffect = assertThrows(AuthzParseException.class,
            () -> JsonPolicySetParser.parse("{\"staticPolicies\": {\"p\": {\"principal\": {\"op\": \"All\"}}}}"));
        assertEquals("Policy p missing required field: effect", noEffect.getMessage());
        var unbound = assertThrows(AuthzParseException.class, () -> JsonPolicySetParser.parse("""
            {"templates": {"t": {"effect": "permit", "principal": {"op": "==", "slot": "?principal"},
                                 "resource": {"op": "in", "slot": "?resource"}}},
             "templateLinks": [{"templateId": "t", "newId": "l", "values": {"?principal": {"type": "User", "id": "a"}}}]}
            """));
        assertTrue(unbound.getMessage().endsWith("missing required slot binding: ?resource"), unbound.getMessage());
    }
}
