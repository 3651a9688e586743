/*
 * Reads one entity JSON file twice, without and with a schema, to show the schema turning strings
 * into extension values and entity references. It then exports the typed entities, reads them back
 * and compares every entity. A separate case checks that a JSON null attribute fails to parse with
 * a message naming null.
 */
package io.elbetix.authz.engine.parser;

import static io.elbetix.authz.engine.support.Fixtures.read;
import static io.elbetix.authz.engine.support.Fixtures.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.support.Fixtures;
import io.elbetix.authz.engine.value.Value;

import org.junit.jupiter.api.Test;

class EntityJsonTest {
    @Test
    void schemaCoercesStringsAndReferencesAndExportReadsBack() {
        String json = read("schema-entities.json");
        Entity plainPhoto = EntityJsonParser.parse(json).get(uid("App::Photo", "p1"));
        // Without a schema, created stays a plain string value.
        assertTrue(plainPhoto.get("created") instanceof Value.StringValue);

        // Fixtures.SCHEMA drives coercion: the declared attribute types decide which strings
        // become datetime, decimal, duration or entity values.
        Entities typed = EntityJsonParser.parse(json, Fixtures.SCHEMA);
        Entity photo = typed.get(uid("App::Photo", "p1"));
        assertEquals("datetime", ((Value.ExtensionValue) photo.get("created")).functionName());
        assertEquals("decimal", ((Value.ExtensionValue) photo.get("score")).functionName());
        assertEquals("duration", ((Value.ExtensionValue) photo.get("ttl")).functionName());
        assertEquals(Value.ofEntityUID(uid("App::User", "alice")), photo.get("owner"));
        // The string form and the __extn form give the same kind of value.
        assertEquals(typed.get(uid("App::User", "bob")).get("ip").getClass(), typed.get(uid("App::User", "alice")).get("ip").getClass());

        // The export is read back without the schema, and the loop then requires each entity's
        // attrs, parents and tags to match exactly.
        Entities back = EntityJsonParser.parse(EntityJsonExporter.export(typed));
        assertEquals(typed.size(), back.size());
        for (Entity entity : typed.all()) {
            Entity copy = back.get(entity.uid());
            assertEquals(entity.attrs(), copy.attrs());
            assertEquals(entity.parents(), copy.parents());
            assertEquals(entity.tags(), copy.tags());
        }
    }

    @Test
    void jsonNullIsRejected() {
        var e = assertThrows(AuthzParseException.class, () -> EntityJsonParser.parse(
            "[{\"uid\": {\"type\": \"User\", \"id\": \"a\"}, \"attrs\": {\"x\": null}}]"));
        // The message must mention null so the offending attribute can be found.
        assertTrue(e.getMessage().contains("null"), e.getMessage());
    }
}
