/*
 * Checks merging of several parsed schema documents keyed by document id. Agreeing declarations
 * combine, and differing declarations of one key become conflicts that reject their documents. The
 * same bare name in different namespaces is reported as an ambiguity but leaves the result clean.
 */
package io.elbetix.authz.engine.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchemaCompositionTest {
    /**
     * The document ids are "a" and "b", which the rejected-id assertions refer to.
     */
    static SchemaComposition.Result compose(String first, String second) {
        return SchemaComposition.compose(Map.of("a", AuthzSchemaParser.parse(first), "b", AuthzSchemaParser.parse(second)));
    }

    @Test
    void agreeingDocumentsMerge() throws Exception {
        var result = compose("namespace App { entity User; entity Group; }",
            "namespace App { entity User; action view appliesTo { principal: User, resource: User }; }");
        assertTrue(result.isClean());
        // User is declared in both documents yet counted once, next to Group.
        assertEquals(2, result.schema().entityTypes().size());
        assertEquals(1, result.schema().actions().size());

        // A common type naming an entity type unqualified means the same as one naming it qualified.
        String json = """
            {"App": {"commonTypes": {"Ctx": {"type": "Record", "attributes": {"owner": {"type": "User"}}}},
                     "entityTypes": {"User": {}}, "actions": {}}}""";
        // The replace only matches "User"} where it closes the attribute's type object, not the
        // entityTypes key. The second document therefore differs only in writing the common type's
        // entity as App::User.
        var sameType = SchemaComposition.compose(Map.of("a", SchemaJsonParser.parse(json),
            "b", SchemaJsonParser.parse(json.replace("\"User\"}", "\"App::User\"}"))));
        assertTrue(sameType.isClean(), sameType.conflicts().toString());
    }

    @Test
    void differingDeclarationsConflictAndSharedBareNamesAreAmbiguous() {
        var conflict = compose("entity User { name: String };", "entity User { name: Long };");
        assertFalse(conflict.isClean());
        assertEquals("User", conflict.conflicts().getFirst().key());
        assertEquals(List.of("a", "b"), conflict.rejectedDocumentIds());

        // Both documents declare User, but in namespaces A and B, so the keys stay distinct.
        var ambiguous = compose("namespace A { entity User; }", "namespace B { entity User; }");
        assertTrue(ambiguous.isClean());
        assertEquals("User", ambiguous.ambiguities().getFirst().bareName());
        assertEquals(List.of("A::User", "B::User"), ambiguous.ambiguities().getFirst().keys());
    }
}
