/*
 * Exercises partial authorization, where Unknown expressions are left unevaluated. Policies whose
 * conditions settle without unknowns go into definite sets, and the rest come back as residual
 * expressions with every known part already substituted. The tests also pin the rules for a
 * definite allow or deny, and the three-way partialEvaluate result the Evaluator gives for
 * policies with no unknowns. Every case shares one fixture request and an empty entity store.
 */
package io.elbetix.authz.engine.eval;

import static io.elbetix.authz.engine.support.Fixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.ast.BinaryOp;
import io.elbetix.authz.engine.ast.Effect;
import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.ast.PolicyId;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.extensions.ExtensionRegistry;
import io.elbetix.authz.engine.parser.AuthzPolicyBuilder;
import io.elbetix.authz.engine.parser.PolicyJsonParser;
import io.elbetix.authz.engine.value.Value;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PartialEvaluationTest {
    static final Request REQUEST = request("alice", "view", "p1", true, 9);

    /**
     * Uses the default Authorizer and no entities, so results depend only on REQUEST and the
     * policy set.
     */
    static PartialResponse partial(PolicySet set) {
        return new Authorizer().isAuthorizedPartial(REQUEST, set, Entities.empty());
    }

    static Policy policy(String id, Effect effect, Expr condition) {
        return new Policy(new PolicyId(id), effect, condition);
    }

    @Test
    void unknownsBecomeResidualsAndTheRestIsDefinite() {
        // risky ANDs a known read of context.mfa with the Unknown risk, and plain is a permit
        // whose condition is literally true.
        PolicySet set = PolicyJsonParser.parse("""
            {"staticPolicies": {
              "risky": {"effect": "forbid", "conditions": {"kind": "And",
                "left": {"kind": "GetAttr", "expr": {"kind": "Var", "variable": "context"}, "attr": "mfa"},
                "right": {"kind": "Unknown", "name": "risk"}}},
              "plain": {"effect": "permit", "conditions": {"kind": "Literal", "value": {"Bool": true}}}}}
            """);
        PartialResponse response = partial(set);
        assertEquals(Set.of(new PolicyId("plain")), response.definitePermits());
        assertEquals(Map.of(new PolicyId("risky"), Effect.FORBID), response.residualEffects());
        // context.mfa is true in REQUEST, so the And reduces to its right side and the residual is
        // the bare Unknown.
        assertEquals(new Expr.Unknown("risk"), response.residualPolicies().get(new PolicyId("risky")));
        // A residual forbid could still fire, so the permit is not a definite allow.
        assertFalse(response.isDefiniteAllow());
        // There is no definite deny either, because the only forbid is residual.
        assertFalse(response.isDefiniteDeny());
    }

    @Test
    void failedChecksStayResidualWithTheirOwnOperands() {
        PartialResponse response = partial(AuthzPolicyBuilder.parse("""
            @id("in") permit (principal, action, resource) when { principal in context.hour || resource in context.hour };
            @id("attr") permit (principal, action, resource) when { principal.owner == resource.owner };
            """));
        // The expected residuals hold the principal, the resource and context.hour replaced by
        // literals, and the hour in REQUEST is 9.
        Expr alice = new Expr.Lit(Value.ofEntityUID(REQUEST.principal()));
        Expr photo = new Expr.Lit(Value.ofEntityUID(REQUEST.resource()));
        Expr nine = new Expr.Lit(Value.ofLong(9));
        // Checks that cannot be settled, an in against a long and attributes of entities missing
        // from the store, are kept in the residual with their operands substituted instead of
        // being reduced.
        assertEquals(new Expr.Or(new Expr.BinaryApp(BinaryOp.IN, alice, nine), new Expr.BinaryApp(BinaryOp.IN, photo, nine)),
            response.residualPolicies().get(new PolicyId("in")));
        assertEquals(new Expr.BinaryApp(BinaryOp.EQ, new Expr.GetAttr(alice, "owner"), new Expr.GetAttr(photo, "owner")),
            response.residualPolicies().get(new PolicyId("attr")));
    }

    @Test
    void definiteAllowAndDenyFollowTheirRules() {
        // Three building blocks: a definite permit, a permit whose whole condition is Unknown, and
        // a definite forbid.
        Policy permit = policy("permit", Effect.PERMIT, Expr.val(true));
        Policy residualPermit = policy("maybe", Effect.PERMIT, new Expr.Unknown("x"));
        Policy forbid = policy("forbid", Effect.FORBID, Expr.val(true));
        // A definite permit beside a permit that is only residual is already a definite allow.
        assertTrue(partial(PolicySet.of(List.of(permit, residualPermit))).isDefiniteAllow());
        // A definite forbid gives a definite deny even next to a definite permit.
        assertTrue(partial(PolicySet.of(List.of(permit, residualPermit, forbid))).isDefiniteDeny());
        // A lone residual permit might still fire, so there is no definite deny, while an empty
        // set, with nothing able to permit, is one.
        assertFalse(partial(PolicySet.of(List.of(residualPermit))).isDefiniteDeny());
        assertTrue(partial(PolicySet.empty()).isDefiniteDeny());
    }

    @Test
    void evaluatorGivesPartialResultsForPlainPolicies() {
        // With hour 9, yes is satisfied, no is not (9 > 20 is false) and late is (9 < 20 is true).
        PolicySet set = AuthzPolicyBuilder.parse("""
            @id("yes") permit (principal, action, resource) when { context.mfa };
            @id("no") forbid (principal, action, resource) when { context.hour > 20 };
            @id("late") forbid (principal, action, resource) when { context.hour < 20 };
            """);
        Evaluator evaluator = new Evaluator(REQUEST, Entities.empty(), ExtensionRegistry.standard());
        // A satisfied permit gives ALLOW, an unsatisfied forbid gives NOT_SATISFIED, and a
        // satisfied forbid gives DENY.
        assertEquals(PartialResult.ALLOW, evaluator.partialEvaluate(set.get(new PolicyId("yes"))));
        assertEquals(PartialResult.NOT_SATISFIED, evaluator.partialEvaluate(set.get(new PolicyId("no"))));
        assertEquals(PartialResult.DENY, evaluator.partialEvaluate(set.get(new PolicyId("late"))));
    }
}
