/*
 * Maps function names to lambdas that take a list of Values and return one Value; standard() fills
 * a registry with the IP address, decimal, datetime and duration functions. The constructor
 * functions (ip, decimal, datetime, duration) read a string argument and wrap the parsed record in
 * an ExtensionValue with a type tag. The other functions unwrap their arguments through the getX
 * helpers, which check the wrapped object's class, and then return a boolean, a long or a new
 * ExtensionValue. Callers reach a function through call with its registered name.
 */
package io.elbetix.authz.engine.extensions;

import io.elbetix.authz.engine.errors.EvaluationException;
import io.elbetix.authz.engine.value.Value;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of extension functions.
 */
public final class ExtensionRegistry {

    /**
     * Receives the caller's argument list unchecked; each lambda in standard() validates the count
     * and the types itself.
     */
    @FunctionalInterface
    public interface ExtensionFunction {
        Value apply(List<Value> args);
    }

    private final Map<String, ExtensionFunction> functions = new HashMap<>();

    /**
     * HashMap.put replaces an earlier function registered under the same name, so a second
     * registration wins.
     */
    public void register(String name, ExtensionFunction fn) {
        functions.put(name, fn);
    }

    /**
     * An unknown name throws a lookup error; exceptions thrown by the function itself pass through
     * unchanged.
     */
    public Value call(String name, List<Value> args) {
        var fn = functions.get(name);
        if (fn == null) {
            throw EvaluationException.extensionLookupError(name);
        }
        return fn.apply(args);
    }

    /**
     * Each lambda calls this before reading any argument, so a wrong count gives a
     * wrong-number-of-arguments error instead of an index error from get or getFirst.
     */
    private static void checkArgs(String name, List<Value> args, int expected) {
        if (args.size() != expected) {
            throw EvaluationException.wrongNumArguments(name, expected, args.size());
        }
    }

    public static ExtensionRegistry standard() {
        var reg = new ExtensionRegistry();

        // IPAddr extensions
        reg.register("ip", args -> {
            checkArgs("ip", args, 1);
            var addr = args.getFirst().asString();
            // The tag string travels with the value; the getX helpers check the wrapped record's
            // class, not this tag.
            return new Value.ExtensionValue("ip", IpAddress.parse(addr));
        });

        reg.register("isIpv4", args -> {
            checkArgs("isIpv4", args, 1);
            var ip = getIp(args.getFirst());
            return Value.ofBool(ip.isIpv4());
        });

        reg.register("isIpv6", args -> {
            checkArgs("isIpv6", args, 1);
            var ip = getIp(args.getFirst());
            return Value.ofBool(ip.isIpv6());
        });

        reg.register("isLoopback", args -> {
            checkArgs("isLoopback", args, 1);
            var ip = getIp(args.getFirst());
            return Value.ofBool(ip.isLoopback());
        });

        reg.register("isMulticast", args -> {
            checkArgs("isMulticast", args, 1);
            var ip = getIp(args.getFirst());
            return Value.ofBool(ip.isMulticast());
        });

        reg.register("isInRange", args -> {
            checkArgs("isInRange", args, 2);
            var ip = getIp(args.get(0));
            var range = getIp(args.get(1));
            return Value.ofBool(ip.isInRange(range));
        });

        // Decimal extensions
        reg.register("decimal", args -> {
            checkArgs("decimal", args, 1);
            var s = args.getFirst().asString();
            return new Value.ExtensionValue("decimal", AuthzDecimal.parse(s));
        });

        // The four comparison functions accept only decimal values; getDecimal rejects datetimes
        // and durations with a type error.
        reg.register("lessThan", args -> {
            checkArgs("lessThan", args, 2);
            var a = getDecimal(args.get(0));
            var b = getDecimal(args.get(1));
            return Value.ofBool(a.compareTo(b) < 0);
        });

        reg.register("lessThanOrEqual", args -> {
            checkArgs("lessThanOrEqual", args, 2);
            var a = getDecimal(args.get(0));
            var b = getDecimal(args.get(1));
            return Value.ofBool(a.compareTo(b) <= 0);
        });

        reg.register("greaterThan", args -> {
            checkArgs("greaterThan", args, 2);
            var a = getDecimal(args.get(0));
            var b = getDecimal(args.get(1));
            return Value.ofBool(a.compareTo(b) > 0);
        });

        reg.register("greaterThanOrEqual", args -> {
            checkArgs("greaterThanOrEqual", args, 2);
            var a = getDecimal(args.get(0));
            var b = getDecimal(args.get(1));
            return Value.ofBool(a.compareTo(b) >= 0);
        });

        // DateTime extensions
        reg.register("datetime", args -> {
            checkArgs("datetime", args, 1);
            var s = args.getFirst().asString();
            return new Value.ExtensionValue("datetime", AuthzDatetime.parse(s));
        });

        reg.register("offset", args -> {
            checkArgs("offset", args, 2);
            var dt = getDatetime(args.get(0));
            var dur = getDuration(args.get(1));
            try {
                // The shift works in exact epoch milliseconds, and the result keeps the first
                // argument's offset; a base of 1,000 ms plus a duration of -1,500 ms gives -500
                // ms. An overflow in addExact, or an instant outside OffsetDateTime's range,
                // becomes a single extension error.
                long baseMillis = dt.value().toInstant().toEpochMilli();
                long durationMillis = dur.totalMilliseconds();
                long resultMillis = Math.addExact(baseMillis, durationMillis);
                var shifted = OffsetDateTime.ofInstant(
                        Instant.ofEpochMilli(resultMillis),
                        dt.value().getOffset());
                return new Value.ExtensionValue("datetime", new AuthzDatetime(shifted));
            } catch (DateTimeException | ArithmeticException e) {
                throw EvaluationException.extensionError("datetime overflow in offset");
            }
        });

        reg.register("toDate", args -> {
            checkArgs("toDate", args, 1);
            var dt = getDatetime(args.getFirst());
            return new Value.ExtensionValue("datetime", dt.toDate());
        });

        reg.register("toTime", args -> {
            checkArgs("toTime", args, 1);
            var dt = getDatetime(args.getFirst());
            return new Value.ExtensionValue("duration", dt.toTime());
        });

        reg.register("durationSince", args -> {
            checkArgs("durationSince", args, 2);
            var dt1 = getDatetime(args.get(0));
            var dt2 = getDatetime(args.get(1));
            try {
                // Duration.between(dt2, dt1) measures the first argument minus the second, so the
                // result is positive when the first argument is later; an instant 5,000 ms after
                // the second gives 5,000 ms. toMillis throws ArithmeticException when the gap does
                // not fit in a long, and that is turned into an extension error here.
                long millis = Duration.between(dt2.value(), dt1.value()).toMillis();
                return new Value.ExtensionValue("duration", new AuthzDuration(millis));
            } catch (ArithmeticException e) {
                throw EvaluationException.extensionError("duration overflow in durationSince");
            }
        });

        // Duration extensions
        reg.register("duration", args -> {
            checkArgs("duration", args, 1);
            var s = args.getFirst().asString();
            return new Value.ExtensionValue("duration", AuthzDuration.parse(s));
        });

        reg.register("toMilliseconds", args -> {
            checkArgs("toMilliseconds", args, 1);
            var d = getDuration(args.getFirst());
            return Value.ofLong(d.toMilliseconds());
        });

        reg.register("toSeconds", args -> {
            checkArgs("toSeconds", args, 1);
            var d = getDuration(args.getFirst());
            // Each toX function passes through the duration's own truncating division, so -1,500
            // ms gives -1 from toSeconds.
            return Value.ofLong(d.toSeconds());
        });

        reg.register("toMinutes", args -> {
            checkArgs("toMinutes", args, 1);
            var d = getDuration(args.getFirst());
            return Value.ofLong(d.toMinutes());
        });

        reg.register("toHours", args -> {
            checkArgs("toHours", args, 1);
            var d = getDuration(args.getFirst());
            return Value.ofLong(d.toHours());
        });

        reg.register("toDays", args -> {
            checkArgs("toDays", args, 1);
            var d = getDuration(args.getFirst());
            return Value.ofLong(d.toDays());
        });

        return reg;
    }

    /**
     * These four helpers need an ExtensionValue whose wrapped record has the matching class; any
     * other Value, including a plain string, gives a type error naming the expected type and the
     * type actually seen.
     */
    private static AuthzDatetime getDatetime(Value v) {
        if (v instanceof Value.ExtensionValue ext && ext.inner() instanceof AuthzDatetime dt) {
            return dt;
        }
        throw EvaluationException.typeError("datetime", v.typeName());
    }

    private static AuthzDuration getDuration(Value v) {
        if (v instanceof Value.ExtensionValue ext && ext.inner() instanceof AuthzDuration d) {
            return d;
        }
        throw EvaluationException.typeError("duration", v.typeName());
    }

    private static IpAddress getIp(Value v) {
        if (v instanceof Value.ExtensionValue ext && ext.inner() instanceof IpAddress ip) {
            return ip;
        }
        throw EvaluationException.typeError("ip address", v.typeName());
    }

    private static AuthzDecimal getDecimal(Value v) {
        if (v instanceof Value.ExtensionValue ext && ext.inner() instanceof AuthzDecimal d) {
            return d;
        }
        throw EvaluationException.typeError("decimal", v.typeName());
    }
}
