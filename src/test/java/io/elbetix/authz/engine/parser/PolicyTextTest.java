/*
 * Exercises the policy text parser and the authorizer end to end. The shared POLICIES and ENTITIES
 * are loaded once from test resources. Most requests are built through Fixtures.request, whose
 * entity types are the unqualified User, Action and Photo. Tests cover decisions and their
 * determining policies, per-policy evaluation errors that leave the other policies deciding,
 * ancestor lookup through the entity hierarchy, cycle handling, template linking and syntax error
 * positions.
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
import io.elbetix.authz.engine.api.Diagnostics;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.api.Response;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.ast.SlotId;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.entity.TransitiveClosure;
import io.elbetix.authz.engine.errors.ErrorKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PolicyTextTest {
    /**
     * Static, so the resource files are parsed once when the class loads; a parse failure here
     * fails every test in the class.
     */
    static final PolicySet POLICIES = AuthzPolicyBuilder.parse(read("policies.txt"));
    static final Entities ENTITIES = EntityJsonParser.parse(read("entities.json"));

    static Response authorize(Request request, PolicySet policies) {
        return new Authorizer().isAuthorized(request, policies, ENTITIES);
    }

    /**
     * Reduces the determining policy ids to their string values so tests can compare against plain
     * Set.of literals; the set is empty when no policy determined the decision.
     */
    static Set<String> determining(Response response) {
        return response.reasons().stream().map(PolicyId::value).collect(java.util.stream.Collectors.toSet());
    }

    @Test
    void parsesTheExampleTextIntoPoliciesAndATemplate() {
        assertEquals(2, POLICIES.size());
        assertEquals(1, POLICIES.templateCount());
    }

    @Test
    void authorizesTheExampleRequests() {
        // Alice with mfa at hour 9 is allowed by admins-view alone, and the diagnostics reasons
        // list holds the string "admins may view", which is separate from the policy id.
        Response allowed = authorize(request("alice", "view", "p1", true, 9), POLICIES);
        assertEquals(Decision.ALLOW, allowed.decision());
        assertEquals(Set.of("admins-view"), determining(allowed));
        assertEquals(List.of("admins may view"), allowed.diagnostics().reasons());

        // Only the mfa flag changed from the allowed request, yet the result is a deny with no
        // determining policy at all.
        Response noMfa = authorize(request("alice", "view", "p1", false, 9), POLICIES);
        assertEquals(Decision.DENY, noMfa.decision());
        assertEquals(Set.of(), noMfa.reasons());

        assertEquals(Decision.ALLOW, authorize(request("bob", "view", "p2", true, 9), POLICIES).decision());
        // The forbid is satisfied too at hour 21 and overrides the permit.
        Response late = authorize(request("bob", "view", "p2", true, 21), POLICIES);
        assertEquals(Decision.DENY, late.decision());
        assertEquals(Set.of("policy1"), determining(late));
        // The forbid decides, but the permit that also matched is still recorded on its own in the
        // diagnostics.
        assertEquals(Set.of(new PolicyId("admins-view")), late.diagnostics().permitDeterminingPolicies());
    }

    @Test
    void aFailingPolicyIsReportedWithItsKindWhileTheOthersDecide() {
        // Three policies fail in different ways: reading an absent attribute, adding 1 to
        // Long.MAX_VALUE, and comparing a Long with a String. The fourth succeeds, and the
        // decision comes from ok alone.
        PolicySet set = AuthzPolicyBuilder.parse("""
            @id("missing") permit (principal, action, resource) when { resource.nothing };
            @id("overflow") permit (principal, action, resource) when { 9223372036854775807 + 1 > 0 };
            @id("type") permit (principal, action, resource) when { context.hour < "nine" };
            @id("ok") permit (principal, action, resource) when { context.mfa };
            """);
        Response response = authorize(request("alice", "view", "p1", true, 9), set);
        assertEquals(Decision.ALLOW, response.decision());
        assertEquals(Set.of("ok"), determining(response));
        // Keyed by policy id, so a second error from the same policy would replace the first; the
        // exact-map check then proves ok reported no error and each failing policy reported its
        // own kind.
        Map<String, ErrorKind> kinds = new java.util.HashMap<>();
        for (Diagnostics.PolicyError error : response.errors()) {
            kinds.put(error.policyId().value(), error.kind());
        }
        assertEquals(Map.of("missing", ErrorKind.MISSING_ATTRIBUTE, "overflow", ErrorKind.INTEGER_OVERFLOW,
            "type", ErrorKind.TYPE_MISMATCH), kinds);
    }

    @Test
    void inReachesAnAncestorThroughTheHierarchy() {
        // User a is in Group b, which is in Group c; the policy names only c, so the allow shows
        // that in follows parents two levels up.
        Entities chain = Entities.create(List.of(
            new Entity(uid("User", "a"), Map.of(), Set.of(uid("Group", "b"))),
            new Entity(uid("Group", "b"), Map.of(), Set.of(uid("Group", "c"))),
            new Entity(uid("Group", "c"), Map.of(), Set.of())));
        PolicySet set = AuthzPolicyBuilder.parse("permit (principal in Group::\"c\", action, resource);");
        Request request = new Request(uid("User", "a"), uid("Action", "view"), uid("Photo", "p1"));
        assertEquals(Decision.ALLOW, new Authorizer().isAuthorized(request, set, chain).decision());
    }

    @Test
    void entitiesRejectACycle() {
        // A direct two-group cycle is refused when the entities are created.
        assertThrows(IllegalStateException.class, () -> Entities.create(List.of(
            new Entity(uid("Group", "a"), Map.of(), Set.of(uid("Group", "b"))),
            new Entity(uid("Group", "b"), Map.of(), Set.of(uid("Group", "a"))))));
        // Let through, a cycle of three gives each member all three as ancestors.
        Map<EntityUID, Entity> cycle = new HashMap<>();
        // Builds the cycle a to b to c to a directly in a map, bypassing Entities.create and its
        // rejection.
        for (String[] edge : new String[][] {{"a", "b"}, {"b", "c"}, {"c", "a"}}) {
            cycle.put(uid("Group", edge[0]), new Entity(uid("Group", edge[0]), Map.of(), Set.of(uid("Group", edge[1]))));
        }
        // Not wrapped in assertThrows, so with false this call must complete on a cyclic graph;
        // the same map's entities are then checked for their ancestors.
        TransitiveClosure.compute(cycle, false);
        for (Entity member : cycle.values()) {
            // allMatch runs over every key, including the member's own uid, so each member must
            // also count as its own ancestor. The cycle makes this true: a reaches b, then c, then
            // a again.
            assertTrue(cycle.keySet().stream().allMatch(member::isDescendantOf), member.uid().toString());
        }
    }

    @Test
    void aLinkedTemplateEvaluatesWithItsEntities() {
        // Links template policy2 under the new id alice-trip, binding the principal slot to User
        // alice and the resource slot to Album trip; POLICIES is reused unlinked further down.
        PolicySet linked = POLICIES.link(new PolicyId("policy2"), new PolicyId("alice-trip"),
            Map.of(SlotId.PRINCIPAL, uid("User", "alice"), SlotId.RESOURCE, uid("Album", "trip")));
        // Isolates the linked policy so the decision cannot come from admins-view or the forbid.
        PolicySet onlyLinked = PolicySet.of(List.of(linked.get(new PolicyId("alice-trip"))));
        Response response = authorize(request("alice", "view", "p1", true, 9), onlyLinked);
        assertEquals(Decision.ALLOW, response.decision());
        // The same request by bob is denied because the principal slot is bound to alice.
        assertEquals(Decision.DENY, authorize(request("bob", "view", "p1", true, 9), onlyLinked).decision());
        // The template itself is never evaluated: its unlinked slots would be reported as errors.
        assertEquals(List.of(), authorize(request("alice", "view", "p1", true, 9), POLICIES).errors());
        // Linking from a template id the set does not hold throws.
        assertThrows(IllegalArgumentException.class,
            () -> POLICIES.link(new PolicyId("nope"), new PolicyId("x"), Map.of()));
    }

    @Test
    void anUnlinkedSlotIsAPolicyError() {
        // Only the principal slot is bound, so the resource slot stays open and evaluation reports
        // it as an error.
        PolicySet halfLinked = POLICIES.link(new PolicyId("policy2"), new PolicyId("half"),
            Map.of(SlotId.PRINCIPAL, uid("User", "alice")));
        Response response = authorize(request("alice", "view", "p1", true, 9), halfLinked);
        assertEquals(ErrorKind.UNLINKED_SLOT, response.errors().getFirst().kind());
    }

    @Test
    void syntaxErrorNamesLineAndColumn() {
        var e = assertThrows(AuthzParseException.class,
            () -> AuthzPolicyBuilder.parse("permit (principal,\n action resource);"));
        assertTrue(e.getMessage().contains("line 2:8"), e.getMessage());
    }
}
