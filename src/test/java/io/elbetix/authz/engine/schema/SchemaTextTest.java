/*
 * Parses the example schema text from Fixtures and checks its contents. It also checks name
 * lookups that accept short and qualified forms, and the error messages for invalid declarations
 * and syntax errors.
 */
package io.elbetix.authz.engine.schema;

import static io.elbetix.authz.engine.support.Fixtures.read;
import static io.elbetix.authz.engine.support.Fixtures.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SchemaTextTest {
    /**
     * Reused by the other schema test classes.
     */
    static final AuthzSchema SCHEMA = io.elbetix.authz.engine.support.Fixtures.SCHEMA;

    @Test
    void parsesTheExampleSchema() {
        assertEquals(Set.of("App"), SCHEMA.namespaces());
        assertEquals(5, SCHEMA.entityTypes().size());
        assertEquals(3, SCHEMA.actions().size());
        assertEquals(Set.of("App::Addr"), SCHEMA.commonTypes().keySet());
    }

    @Test
    void looksUpTypesAndActionsByShortAndQualifiedNames() {
        assertEquals("App::User", SCHEMA.getEntityType("User").name());
        // assertSame requires both name forms to yield the very same instance, not an equal copy.
        assertSame(SCHEMA.getEntityType("User"), SCHEMA.getEntityType("App::User"));
        ActionSchema view = SCHEMA.getAction("view");
        assertEquals("view", view.name());
        assertSame(view, SCHEMA.getAction("App::view"));
        // An action is also found by its full entity uid text.
        assertSame(view, SCHEMA.getAction("App::Action::\"view\""));

        EntityTypeSchema user = SCHEMA.getEntityType("User");
        // age is declared optional and name required; the validator tests rely on this split.
        assertFalse(user.attributes().get("age").required());
        assertTrue(user.attributes().get("name").required());
        assertEquals(SCHEMA.getCommonType("Addr"), user.attributes().get("addr").type());
        assertEquals(Set.of("red", "green"), SCHEMA.getEntityType("Color").enumValues());
        // edit's only parent is the view action, given as a uid in the App::Action type.
        assertEquals(Set.of(uid("App::Action", "view")), SCHEMA.getAction("edit").memberOf());
    }

    /**
     * Fails the calling test unless parsing throws IllegalArgumentException, and returns the
     * message for prefix checks.
     */
    static String error(String schemaText) {
        return assertThrows(IllegalArgumentException.class, () -> AuthzSchemaParser.parse(schemaText)).getMessage();
    }

    @Test
    void rejectsInvalidDeclarations() {
        assertTrue(error("entity User in [Team];").startsWith("undeclared entity type(s) referenced in schema: Team"));
        assertTrue(error("action view; action view;").startsWith("duplicate action declaration in schema"));
        assertTrue(error("action a in [b]; action b in [a];").startsWith("action groups form a cycle"));
        // A and B are each defined only through the other, so neither can resolve.
        assertTrue(error("type A = B; type B = A; entity E { a: A };").startsWith("Unresolvable common type definitions"));
    }

    @Test
    void syntaxErrorNamesLineAndColumn() {
        String message = error("namespace App {\n  entity User {\n}");
        assertTrue(message.contains("line 3:"), message);
    }
}
