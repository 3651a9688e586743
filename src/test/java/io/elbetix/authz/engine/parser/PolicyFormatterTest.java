/*
 * Checks that PolicyFormatter output is valid policy text with the same meaning. A set is
 * formatted and reparsed, then compared by size, template count and its decision for each of four
 * fixture requests. A second case targets has, like and is, where dropped parentheses would change
 * how the text parses.
 */
package io.elbetix.authz.engine.parser;

import static io.elbetix.authz.engine.support.Fixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.ast.PolicySet;

import java.util.List;

import org.junit.jupiter.api.Test;

class PolicyFormatterTest {
    static final List<Request> REQUESTS = List.of(
        request("alice", "view", "p1", true, 9), request("alice", "view", "p1", false, 9),
        request("bob", "view", "p2", true, 9), request("bob", "view", "p2", true, 21));

    static void assertSameDecisions(PolicySet original) {
        PolicySet reparsed = AuthzPolicyBuilder.parse(PolicyFormatter.format(original));
        // Equal counts catch policies lost or merged in formatting before the decisions are
        // compared.
        assertEquals(original.size(), reparsed.size());
        assertEquals(original.templateCount(), reparsed.templateCount());
        for (Request request : REQUESTS) {
            assertEquals(
                new Authorizer().isAuthorized(request, original, PolicyTextTest.ENTITIES).decision(),
                new Authorizer().isAuthorized(request, reparsed, PolicyTextTest.ENTITIES).decision(),
                request.toString());
        }
    }

    @Test
    void formattedExampleParsesBackWithTheSameDecisions() {
        assertSameDecisions(PolicyTextTest.POLICIES);
    }

    @Test
    void hasLikeAndIsKeepTheirParenthesesUnderNotAndComparison() {
        // has appears under unless, is and like appear under !, and is appears under ==, each a
        // place where losing the parentheses changes the parse.
        assertSameDecisions(AuthzPolicyBuilder.parse("""
            @id("a") permit (principal, action, resource) unless { context has foo };
            @id("b") forbid (principal, action, resource) when { !(principal is User) };
            @id("c") permit (principal, action, resource) when { !("a" like "x*") };
            @id("d") permit (principal, action, resource) when { (principal is User) == true };
            """));
        // The exact text is checked too, since equal decisions alone could hide lost parentheses
        // whose misparse happens to decide the same way.
        assertEquals("!(context has foo)", PolicyFormatter.formatExpr(
            AuthzPolicyBuilder.parse("permit (principal, action, resource) when { !(context has foo) };")
                .policies().iterator().next().condition()));
    }
}
