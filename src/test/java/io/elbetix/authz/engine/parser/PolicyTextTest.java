package io.elbetix.authz.engine.parser;

import static io.elbetix.authz.engine.support.Fixtures.read;
import static io.elbetix.authz.engine.support.Fixtures.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Decision;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.Entities;

import org.junit.jupiter.api.Test;

class PolicyTextTest {
    static final PolicySet POLICIES = AuthzPolicyBuilder.parse(read("policies.txt"));
    static final Entities ENTITIES = EntityJsonParser.parse(read("entities.json"));

    @Test
    void parsesTheExampleTextAndAuthorizesWithIt() {
        assertEquals(2, POLICIES.size());
        assertEquals(1, POLICIES.templateCount());
        var response = new Authorizer().isAuthorized(request("alice", "view", "p1", true, 9), POLICIES, ENTITIES);
        assertEquals(Decision.ALLOW, response.decision());
    }

    @Test
    void syntaxErrorNamesLineAndColumn() {
        var e = assertThrows(AuthzParseException.class,
            () -> AuthzPolicyBuilder.parse("permit (principal,\n action resource);"));
        assertTrue(e.getMessage().contains("line 2:8"), e.getMessage());
    }
}
