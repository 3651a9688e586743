package io.elbetix.authz.engine.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SchemaJsonTest {
    @Test
    void exportedSchemaReadsBackTheSame() throws Exception {
        AuthzSchema original = SchemaTextTest.SCHEMA;
        AuthzSchema back = SchemaJsonParser.parse(SchemaJsonExporter.export(original));
        assertEquals(original.entityTypes().keySet(), back.entityTypes().keySet());
        original.entityTypes().forEach((key, type) -> {
            EntityTypeSchema copy = back.entityTypes().get(key);
            assertEquals(type.attributes(), copy.attributes(), key);
            assertEquals(type.memberOfTypes(), copy.memberOfTypes(), key);
            assertEquals(type.tags(), copy.tags(), key);
            assertEquals(type.enumValues(), copy.enumValues(), key);
        });
        assertEquals(original.actions(), back.actions());
    }
}
