/*
 * Drives the ip, decimal, datetime and duration extension functions through real policy
 * conditions, so parsing, dispatch and evaluation are all on the path. Each helper call wraps one
 * condition in an unconstrained permit and authorizes a fixed request against no entities. Bad
 * arguments must come back as typed errors on the response, and datetime text must survive a
 * parse, print, parse cycle.
 */
package io.elbetix.authz.engine.extensions;

import static io.elbetix.authz.engine.support.Fixtures.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.elbetix.authz.engine.api.Authorizer;
import io.elbetix.authz.engine.api.Decision;
import io.elbetix.authz.engine.api.Request;
import io.elbetix.authz.engine.api.Response;
import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.errors.ErrorKind;
import io.elbetix.authz.engine.parser.AuthzPolicyBuilder;

import org.junit.jupiter.api.Test;

class ExtensionFunctionsTest {
    /**
     * Uses the standard extension registry explicitly, and with an empty entity store and an open
     * scope the condition alone decides.
     */
    static Response authorizeWhen(String condition) {
        return new Authorizer(ExtensionRegistry.standard()).isAuthorized(
            new Request(uid("User", "a"), uid("Action", "view"), uid("Photo", "p")),
            AuthzPolicyBuilder.parse("permit (principal, action, resource) when { " + condition + " };"),
            Entities.empty());
    }

    @Test
    void extensionFunctionsDecideThroughPolicies() {
        // Worked numbers: 1d2h3m4s5ms is 86400000 + 7200000 + 180000 + 4000 + 5 = 93784005 ms,
        // 1d2h is 26 hours or 93600 seconds, and 49h gives 2 days, so toDays drops the remainder.
        // Offsetting midnight by 1d2h lands at 02:00 the next day, and toTime of 05:06:07.123 is
        // the time since midnight.
        String[] conditions = {
            "ip(\"10.0.0.1\").isIpv4() && ip(\"::1\").isIpv6() && !ip(\"::1\").isIpv4()"
                + " && ip(\"127.0.0.1\").isLoopback() && ip(\"224.0.0.1\").isMulticast()"
                + " && ip(\"10.1.2.3\").isInRange(ip(\"10.0.0.0/8\")) && !ip(\"11.0.0.1\").isInRange(ip(\"10.0.0.0/8\"))",
            "decimal(\"1.5\").lessThan(decimal(\"2.25\")) && decimal(\"1.5\").lessThanOrEqual(decimal(\"1.5\"))"
                + " && decimal(\"3.0\").greaterThan(decimal(\"2.9999\")) && decimal(\"1.0\").greaterThanOrEqual(decimal(\"1.0\"))"
                + " && !decimal(\"2.0\").lessThan(decimal(\"1.0\"))",
            "datetime(\"2024-01-01\").offset(duration(\"1d2h\")) == datetime(\"2024-01-02T02:00:00Z\")"
                + " && datetime(\"2024-01-02T00:00:00Z\").durationSince(datetime(\"2024-01-01\")) == duration(\"24h\")"
                + " && datetime(\"2024-01-02T05:06:07.123Z\").toDate() == datetime(\"2024-01-02\")"
                + " && datetime(\"2024-01-02T05:06:07.123Z\").toTime() == duration(\"5h6m7s123ms\")",
            "duration(\"1d2h3m4s5ms\").toMilliseconds() == 93784005 && duration(\"1d2h\").toSeconds() == 93600"
                + " && duration(\"90m\").toMinutes() == 90 && duration(\"1d2h\").toHours() == 26 && duration(\"49h\").toDays() == 2",
            "datetime(\"2024-01-01\") < datetime(\"2024-01-02\") && datetime(\"2024-01-01\") <= datetime(\"2024-01-01\")"
                + " && datetime(\"2025-01-01\") > datetime(\"2024-01-02\") && !(datetime(\"2024-01-01\") >= datetime(\"2024-01-02\"))"
                + " && duration(\"1h\") < duration(\"2h\") && duration(\"1h\") <= duration(\"60m\")"
                + " && duration(\"1d\") > duration(\"2h\") && duration(\"1d\") >= duration(\"24h\")",
        };
        for (String condition : conditions) {
            Response response = authorizeWhen(condition);
            // Each condition is one long conjunction, so ALLOW needs every part true, and the
            // message adds the errors to show which part failed.
            assertEquals(Decision.ALLOW, response.decision(), condition + " " + response.errors());
        }
    }

    @Test
    void badArgumentsArePolicyErrorsNotCrashes() {
        // A malformed address, a missing argument and an argument of the wrong type each surface
        // as an error of a distinct kind on the response instead of an exception.
        assertEquals(ErrorKind.EXTENSION_ERROR, authorizeWhen("ip(\"1.2.3\").isIpv4()").errors().getFirst().kind());
        assertEquals(ErrorKind.WRONG_NUM_ARGUMENTS,
            authorizeWhen("decimal(\"1.5\").lessThan()").errors().getFirst().kind());
        assertEquals(ErrorKind.TYPE_MISMATCH,
            authorizeWhen("decimal(\"1.5\").lessThan(ip(\"10.0.0.1\"))").errors().getFirst().kind());
    }

    @Test
    void datetimeTextParsesBack() {
        // Covers fractional milliseconds, none at all, and a non-UTC offset, each of which must
        // read back equal after printing.
        for (String text : new String[] {"2024-01-01T00:00:00.120Z", "2024-01-01T00:00:00Z", "2024-06-01T10:00:00.005+0530"}) {
            AuthzDatetime datetime = AuthzDatetime.parse(text);
            assertEquals(datetime, AuthzDatetime.parse(datetime.toString()), text);
        }
        // The trailing zero of .120 is kept, so milliseconds print as three digits.
        assertEquals("2024-01-01T00:00:00.120Z", AuthzDatetime.parse("2024-01-01T00:00:00.120Z").toString());
    }
}
