/*
 * Type-checks single policies against the App schema for a named action. Errors come from
 * undeclared attributes, mismatched operand types, non-boolean conditions and bad extension calls.
 * An unguarded read of an optional attribute gives a warning instead. Separate checks cover which
 * policies RbacValidator accepts.
 */
package io.elbetix.authz.engine.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.authz.engine.ast.Policy;
import io.elbetix.authz.engine.parser.AuthzPolicyBuilder;
import io.elbetix.authz.engine.support.Fixtures;

import org.junit.jupiter.api.Test;

class PolicyValidatorTest {
    static final PolicyValidator VALIDATOR = new PolicyValidator(Fixtures.SCHEMA);

    /**
     * Wraps the condition into a view permit and returns the first parsed policy.
     */
    static Policy viewPolicy(String condition) {
        return AuthzPolicyBuilder.parse("permit (principal, action == App::Action::\"view\", resource) when { "
            + condition + " };").iterator().next();
    }

    /**
     * The second argument names the action the policy is checked for; only errors are counted, not
     * warnings.
     */
    static int errors(String condition) {
        return VALIDATOR.validate(viewPolicy(condition), "view").errors().size();
    }

    @Test
    void wellTypedPolicyHasNoErrors() {
        Policy policy = viewPolicy("principal.name == \"x\" && resource.size > 1 && principal.ip.isInRange(ip(\"10.0.0.0/8\"))");
        assertTrue(VALIDATOR.validate(policy, "view").diagnostics().isEmpty());
        assertFalse(VALIDATOR.validateAll(io.elbetix.authz.engine.ast.PolicySet.of(java.util.List.of(policy))).hasErrors());
    }

    @Test
    void typeFaultsAreErrorsAndOptionalReadsWarnings() {
        assertEquals(1, errors("principal.nope == 1"));
        assertEquals(1, errors("principal.name + 1 == 2"));
        // A bare Long is not a boolean condition.
        assertEquals(1, errors("1"));
        assertEquals(1, errors("ip(\"1.1.1.1\", \"x\").isIpv4()"));
        assertEquals(1, errors("decimal(\"1.0\").isIpv4()"));
        assertEquals(1, errors("principal.ip.isInRange(decimal(\"1.0\"))"));
        // A valid condition still gets an error when checked for delete, which the schema does not
        // declare.
        assertEquals(1, VALIDATOR.validate(viewPolicy("true"), "delete").errors().size());
        // age is optional, so reading it unguarded is only a warning; the has guard in the next
        // check removes it.
        var optional = VALIDATOR.validate(viewPolicy("principal.age > 1"), "view");
        assertEquals(0, optional.errors().size());
        assertEquals(1, optional.warnings().size());
        assertTrue(VALIDATOR.validate(viewPolicy("principal has age && principal.age > 1"), "view").diagnostics().isEmpty());
    }

    @Test
    void rbacOnlyPoliciesAreRecognized() {
        assertTrue(RbacValidator.isRbac(AuthzPolicyBuilder.parse("permit (principal, action, resource);").iterator().next()));
        assertTrue(RbacValidator.isRbac(AuthzPolicyBuilder.parse("""
            permit (principal == App::User::"a", action in [App::Action::"view"], resource is App::Photo)
            when { principal in [App::Group::"g"] };""").iterator().next()));
        // Reading an attribute makes the policy fail the check, while scope constraints and an in
        // test inside when do not.
        assertFalse(RbacValidator.isRbac(viewPolicy("principal.name == \"x\"")));
    }
}
