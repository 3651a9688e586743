package io.elbetix.authz.engine.schema;

import static io.elbetix.authz.engine.support.Fixtures.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SchemaTextTest {
    static final AuthzSchema SCHEMA = AuthzSchemaParser.parse(read("schema.txt"));

    @Test
    void parsesTheExampleSchema() {
        assertEquals(Set.of("App"), SCHEMA.namespaces());
        assertEquals(5, SCHEMA.entityTypes().size());
        assertEquals(3, SCHEMA.actions().size());
        assertEquals(Set.of("App::Addr"), SCHEMA.commonTypes().keySet());
    }

    @Test
    void syntaxErrorNamesLineAndColumn() {
        var e = assertThrows(IllegalArgumentException.class,
            () -> AuthzSchemaParser.parse("namespace App {\n  entity User {\n}"));
        assertTrue(e.getMessage().contains("line 3:"), e.getMessage());
    }
}
