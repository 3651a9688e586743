/*
 * Loads shared test data from the classpath and builds entity uids and requests for the other test
 * classes.
 */
package io.elbetix.authz.engine.support;

import io.elbetix.authz.engine.api.Context;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.schema.AuthzSchema;
import io.elbetix.authz.engine.schema.AuthzSchemaParser;
import io.elbetix.authz.engine.value.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Test data shared by the test classes: files under src/test/resources and request helpers. */
public final class Fixtures {
    private Fixtures() {}

    /** The example schema (namespace App). */
    public static final AuthzSchema SCHEMA = AuthzSchemaParser.parse(read("schema.txt"));

    /**
     * The leading slash resolves the name from the classpath root, and the whole resource is
     * decoded as UTF-8. An IOException is rethrown unchecked so static field initializers can call
     * this.
     */
    public static String read(String name) {
        try (InputStream in = Fixtures.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static EntityUID uid(String type, String id) {
        return new EntityUID(type, id);
    }

    /** A request whose context is {@code {mfa, hour}}. */
    public static Request request(String user, String action, String photo, boolean mfa, long hour) {
        // The types here are unqualified, unlike the App:: types the schema tests use with SCHEMA.
        return new Request(uid("User", user), uid("Action", action), uid("Photo", photo),
            Context.fromValues(Map.of("mfa", Value.ofBool(mfa), "hour", Value.ofLong(hour))));
    }
}
