/*
 * Checks that values placed in a request's context reach policy conditions. Each test builds a
 * request, wraps one condition in a permit with an unconstrained scope, and reads the decision.
 * Context is built two ways, from typed RestrictedExpression pairs and from plain Values that
 * include an ip extension value, and converting an extension value named foo is refused.
 */
package io.elbetix.authz.engine.api;

import static io.elbetix.authz.engine.support.Fixtures.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.extensions.IpAddress;
import io.elbetix.authz.engine.parser.AuthzPolicyBuilder;
import io.elbetix.authz.engine.value.RestrictedExpression;
import io.elbetix.authz.engine.value.Value;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ContextTest {
    /**
     * With no entities and a scope that matches everything, the condition alone decides, so ALLOW
     * means it held.
     */
    static Decision decide(Request request, String condition) {
        return new Authorizer().isAuthorized(request,
            AuthzPolicyBuilder.parse("permit (principal, action, resource) when { " + condition + " };"),
            Entities.empty()).decision();
    }

    static Request withContext(Map<String, RestrictedExpression> pairs) {
        return new Request(uid("User", "a"), uid("Action", "view"), uid("Photo", "p"), Context.fromPairs(pairs));
    }

    @Test
    void typedPairsAreReadByPolicies() {
        // One pair of each kind, so the single condition below reads a long, a string, a set, a
        // record field and an entity reference together.
        Request request = withContext(Map.of(
            "n", RestrictedExpression.newLong(3),
            "s", RestrictedExpression.newString("hi"),
            "tags", RestrictedExpression.newSet(Set.of(RestrictedExpression.newLong(1))),
            "rec", RestrictedExpression.newRecord(Map.of("k", RestrictedExpression.newString("v"))),
            "who", RestrictedExpression.newEntityUid(uid("User", "a"))));
        String condition = "context.n > 2 && context.s == \"hi\" && context.tags.contains(1)"
            + " && context.rec.k == \"v\" && context.who == principal";
        assertEquals(Decision.ALLOW, decide(request, condition));
        // The same key holding 2 fails the strict comparison and gives DENY, which shows that
        // ALLOW comes from the condition and not merely from the policy being present.
        assertEquals(Decision.DENY, decide(withContext(Map.of("n", RestrictedExpression.newLong(2))), "context.n > 2"));
    }

    @Test
    void valuesIncludingAnExtensionValueAreReadByPolicies() {
        // withValues takes Value objects directly, so the ip value is built from IpAddress.parse
        // and not from policy text.
        Request inside = Request.withValues(uid("User", "a"), uid("Action", "view"), uid("Photo", "p"),
            Map.of("src", new Value.ExtensionValue("ip", IpAddress.parse("10.2.3.4"))));
        Request outside = Request.withValues(uid("User", "a"), uid("Action", "view"), uid("Photo", "p"),
            Map.of("src", new Value.ExtensionValue("ip", IpAddress.parse("192.168.1.1"))));
        String condition = "context.src.isInRange(ip(\"10.0.0.0/8\"))";
        assertEquals(Decision.ALLOW, decide(inside, condition));
        assertEquals(Decision.DENY, decide(outside, condition));
    }

    @Test
    void fromValueRefusesAnUnknownExtension() {
        assertThrows(IllegalArgumentException.class,
            () -> RestrictedExpression.fromValue(new Value.ExtensionValue("foo", "x")));
    }
}
