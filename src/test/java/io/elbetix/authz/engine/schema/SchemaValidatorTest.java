/*
 * Validates entities and requests against the example App schema. The validator returns lists of
 * error messages, while an authorizer built with the schema throws on an invalid request instead
 * of deciding. EvaluationEntities adds the schema's action groups to the entities used for
 * evaluation. The view helper builds a request by alice on p1 with a chosen context.
 */
package io.elbetix.authz.engine.schema;

import static io.elbetix.authz.engine.support.Fixtures.read;
import static io.elbetix.authz.engine.support.Fixtures.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Decision;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.ast.PolicySet;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.errors.SchemaValidationException;
import io.elbetix.authz.engine.extensions.ExtensionRegistry;
import io.elbetix.authz.engine.extensions.IpAddress;
import io.elbetix.authz.engine.parser.AuthzPolicyBuilder;
import io.elbetix.authz.engine.parser.EntityJsonParser;
import io.elbetix.authz.engine.value.Value;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SchemaValidatorTest {
    static final AuthzSchema SCHEMA = SchemaTextTest.SCHEMA;
    static final SchemaValidator VALIDATOR = new SchemaValidator(SCHEMA);
    /**
     * Parsed with the schema, unlike the entities in the parser tests.
     */
    static final Entities ENTITIES = EntityJsonParser.parse(read("schema-entities.json"), SCHEMA);

    static Request view(Map<String, Value> context) {
        return Request.withValues(uid("App::User", "alice"), uid("App::Action", "view"), uid("App::Photo", "p1"), context);
    }

    /**
     * The valid context holds mfa, hour and an ip extension value in src; other tests drop or
     * change entries of this shape.
     */
    static final Map<String, Value> VALID_CONTEXT = Map.of("mfa", Value.ofBool(true), "hour", Value.ofLong(9),
        "src", new Value.ExtensionValue("ip", IpAddress.parse("10.1.1.1")));

    /**
     * Requires the exact number of messages and each fragment in some message, so an extra error
     * also fails the test.
     */
    static void assertReports(List<String> errors, String... fragments) {
        assertEquals(fragments.length, errors.size(), errors.toString());
        for (String fragment : fragments) {
            assertTrue(errors.stream().anyMatch(e -> e.contains(fragment)), fragment + " not in " + errors);
        }
    }

    @Test
    void validEntitiesAndRequestPass() {
        assertEquals(List.of(), VALIDATOR.validateEntities(ENTITIES));
        assertEquals(List.of(), VALIDATOR.validateRequest(view(VALID_CONTEXT)));
    }

    @Test
    void entityErrorsAreReported() {
        // User u gives name a Long, adds extra, omits addr and ip, has a Photo parent and a Long
        // tag. Color blue is outside the enum. This yields the seven messages below, one per
        // fault.
        Entities wrong = Entities.create(List.of(
            new Entity(uid("App::User", "u"), Map.of("name", Value.ofLong(1), "extra", Value.ofBool(true)),
                Set.of(uid("App::Photo", "p")), Map.of("t", Value.ofLong(1))),
            new Entity(uid("App::Color", "blue"), Map.of(), Set.of())));
        assertReports(VALIDATOR.validateEntities(wrong), "missing required attribute: addr", "missing required attribute: ip",
            "unexpected attribute: extra", "attribute 'name' has wrong type", "which is not in allowed memberOfTypes",
            "tag 't' has wrong type", "is not a valid enum value");
    }

    @Test
    void requestErrorsAreReported() {
        // delete is undeclared, and that single message is all that is expected; no principal or
        // resource message follows.
        assertReports(VALIDATOR.validateRequest(Request.withValues(uid("App::User", "a"), uid("App::Action", "delete"),
            uid("App::Photo", "p"), Map.of())), "action is not declared in schema: delete");
        // A Photo principal and an Album resource for edit give one message for each side.
        assertReports(VALIDATOR.validateRequest(Request.withValues(uid("App::Photo", "p"), uid("App::Action", "edit"),
            uid("App::Album", "a"), Map.of())), "does not apply to principal type", "does not apply to resource type");
        // The edit action's context takes no mfa attribute.
        assertReports(VALIDATOR.validateRequest(Request.withValues(uid("App::User", "a"), uid("App::Action", "edit"),
            uid("App::Photo", "p"), Map.of("mfa", Value.ofBool(true)))), "Request context has unexpected attribute: mfa");
        // mfa holds a Long instead of a Boolean and src is absent; hour is present, so it is not
        // reported.
        assertReports(VALIDATOR.validateRequest(view(Map.of("mfa", Value.ofLong(1), "hour", Value.ofLong(9)))),
            "context attribute 'mfa' has wrong type", "context is missing required attribute: src");
    }

    @Test
    void aSameNamedTypeOfAnotherNamespaceIsNotAllowed() {
        SchemaValidator validator = new SchemaValidator(AuthzSchemaParser.parse("""
            namespace A { entity Group; entity User in [Group]; action view appliesTo { principal: User, resource: Group }; }
            namespace B { entity Group; entity User; }"""));
        // B::Group shares the bare name Group with the allowed A::Group, but it is still rejected,
        // as is B::User as a principal.
        Entities entities = Entities.create(List.of(new Entity(uid("A::User", "u"), Map.of(), Set.of(uid("B::Group", "g")))));
        assertReports(validator.validateEntities(entities), "which is not in allowed memberOfTypes");
        assertReports(validator.validateRequest(new Request(uid("B::User", "u"), uid("A::Action", "view"), uid("A::Group", "g"))),
            "does not apply to principal type");
    }

    @Test
    void authorizerWithASchemaDecidesValidRequestsAndRejectsInvalidOnes() {
        PolicySet policies = AuthzPolicyBuilder.parse("""
            permit (principal in App::Group::"admins", action == App::Action::"view", resource)
            when { context.mfa && context.src.isInRange(ip("10.0.0.0/8")) && resource.owner == principal };
            """);
        // Built with a schema, so isAuthorized validates the request before deciding.
        Authorizer authorizer = new Authorizer(ExtensionRegistry.standard(), SCHEMA);
        assertEquals(Decision.ALLOW, authorizer.isAuthorized(view(VALID_CONTEXT), policies, ENTITIES).decision());
        // A context with only mfa lacks both hour and src, giving the two errors. They are thrown
        // as SchemaValidationException rather than returned as a deny.
        var e = assertThrows(SchemaValidationException.class,
            () -> authorizer.isAuthorized(view(Map.of("mfa", Value.ofBool(true))), policies, ENTITIES));
        assertEquals(2, e.errors().size());
    }

    @Test
    void evaluationEntitiesCarryTheDeclaredActionGroups() {
        var result = EvaluationEntities.build(ENTITIES, SCHEMA);
        PolicySet policies = AuthzPolicyBuilder.parse("permit (principal, action in App::Action::\"view\", resource);");
        Request edit = new Request(uid("App::User", "alice"), uid("App::Action", "edit"), uid("App::Photo", "p1"));
        // edit belongs to view only in the schema, so the policy matches with result.entities()
        // and not with the raw ENTITIES.
        assertEquals(Decision.ALLOW, new Authorizer().isAuthorized(edit, policies, result.entities()).decision());
        assertEquals(Decision.DENY, new Authorizer().isAuthorized(edit, policies, ENTITIES).decision());

        // An edit action entity supplied without the parent the schema declares is listed as
        // mismatched.
        Entities published = Entities.create(List.of(new Entity(uid("App::Action", "edit"), Map.of(), Set.of())));
        assertEquals(List.of(uid("App::Action", "edit")),
            EvaluationEntities.build(published, SCHEMA).mismatchedActionEntities());
    }
}
