/*
 * Checks the JSON schema format. A schema exported to JSON and parsed back keeps its entity types,
 * attributes, parents, tags, enum values and actions. Entity references written in JSON resolve to
 * the fully qualified names of the declared types.
 */
package io.elbetix.authz.engine.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SchemaJsonTest {
    @Test
    void exportedSchemaReadsBackTheSame() throws Exception {
        AuthzSchema original = SchemaTextTest.SCHEMA;
        AuthzSchema back = SchemaJsonParser.parse(SchemaJsonExporter.export(original));
        assertEquals(original.entityTypes().keySet(), back.entityTypes().keySet());
        // Compared field by field with the type key as the message, so a failure names the type
        // that changed.
        original.entityTypes().forEach((key, type) -> {
            EntityTypeSchema copy = back.entityTypes().get(key);
            assertEquals(type.attributes(), copy.attributes(), key);
            assertEquals(type.memberOfTypes(), copy.memberOfTypes(), key);
            assertEquals(type.tags(), copy.tags(), key);
            assertEquals(type.enumValues(), copy.enumValues(), key);
        });
        assertEquals(original.actions(), back.actions());

        // Team lives in a nested namespace, so the round trip must keep the full App::Sub::Team
        // name in memberOfTypes.
        AuthzSchema nested = AuthzSchemaParser.parse("namespace App::Sub { entity Team; } namespace App { entity User in [App::Sub::Team]; }");
        assertEquals(Set.of("App::Sub::Team"),
            SchemaJsonParser.parse(SchemaJsonExporter.export(nested)).entityTypes().get("App::User").memberOfTypes());
    }

    @Test
    void entityReferencesResolveToTheDeclaredTypes() throws Exception {
        // The "" key declares Org outside any namespace. Inside App, a bare User resolves to
        // App::User, while Org resolves to the unqualified Org because App declares no Org. The
        // common type's reference resolves the same way.
        AuthzSchema schema = SchemaJsonParser.parse("""
            {"": {"entityTypes": {"Org": {}}, "actions": {}},
             "App": {"commonTypes": {"Ctx": {"type": "Record", "attributes": {"by": {"type": "EntityOrCommon", "name": "User"}}}},
                     "entityTypes": {"User": {}, "Photo": {"shape": {"type": "Record", "attributes": {
                       "owner": {"type": "Entity", "name": "User"}, "org": {"type": "EntityOrCommon", "name": "Org"}}}}},
                     "actions": {}}}""");
        var photo = schema.entityTypes().get("App::Photo").attributes();
        assertEquals(new SchemaType.EntityRefType("App::User"), photo.get("owner").type());
        assertEquals(new SchemaType.EntityRefType("Org"), photo.get("org").type());
        assertEquals(new SchemaType.EntityRefType("App::User"),
            ((SchemaType.RecordType) schema.commonTypes().get("App::Ctx")).attributes().get("by").type());
    }
}
