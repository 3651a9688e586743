/*
 * Reads a duration such as "-1h30m" into one signed millisecond count, and parse rejects any total
 * that would overflow a long. The accessors divide that count by fixed unit sizes. toString
 * rebuilds the d/h/m/s/ms form that parse reads, omitting units that are zero.
 */
package io.elbetix.authz.engine.extensions;

import io.elbetix.authz.engine.errors.EvaluationException;

import java.util.regex.Pattern;

/**
 * Duration stored as total milliseconds.
 */
public record AuthzDuration(long totalMilliseconds) implements Comparable<AuthzDuration> {

    /**
     * Every group is optional, so an empty string matches the whole pattern; the check after the
     * match rejects that case. Units must appear in this order, so "30m1h" fails.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "^(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?(?:(\\d+)ms)?$"
    );

    /**
     * Parse a duration string from units d, h, m, s, ms in that order.
     * Supports optional negative prefix.
     */
    public static AuthzDuration parse(String s) {
        if (s == null || s.isEmpty()) {
            throw EvaluationException.extensionError("invalid duration: empty string");
        }

        boolean negative = false;
        String input = s;

        // Only one leading minus is taken; in "--1d" the second '-' is left for the pattern, which
        // rejects it.
        if (input.startsWith("-")) {
            negative = true;
            input = input.substring(1);
        }

        var m = DURATION_PATTERN.matcher(input);
        if (!m.matches()) {
            throw EvaluationException.extensionError("invalid duration: " + s);
        }

        // Must have at least one group
        if (m.group(1) == null && m.group(2) == null && m.group(3) == null
                && m.group(4) == null && m.group(5) == null) {
            throw EvaluationException.extensionError("invalid duration: " + s);
        }

        // The sign is put on each digit string before parsing, so a magnitude of exactly
        // 9223372036854775808 still parses as Long.MIN_VALUE, and anything larger throws
        // NumberFormatException.
        var sign = negative ? "-" : "";
        long days, hours, minutes, seconds, ms;

        try {
            days = m.group(1) != null ? Long.parseLong(sign + m.group(1)) : 0L;
            hours = m.group(2) != null ? Long.parseLong(sign + m.group(2)) : 0L;
            minutes = m.group(3) != null ? Long.parseLong(sign + m.group(3)) : 0L;
            seconds = m.group(4) != null ? Long.parseLong(sign + m.group(4)) : 0L;
            ms = m.group(5) != null ? Long.parseLong(sign + m.group(5)) : 0L;
        } catch (NumberFormatException e) {
            throw EvaluationException.extensionError("duration overflow: " + s);
        }

        try {
            // Every product and sum is checked; "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000
            // ms, and "-1d" gives -86,400,000.
            long total = Math.addExact(
                    Math.addExact(
                            Math.addExact(
                                    Math.multiplyExact(days, 86_400_000L),
                                    Math.multiplyExact(hours, 3_600_000L)
                            ),
                            Math.multiplyExact(minutes, 60_000L)
                    ),
                    Math.addExact(
                            Math.multiplyExact(seconds, 1_000L),
                            ms
                    )
            );
            return new AuthzDuration(total);
        } catch (ArithmeticException e) {
            throw EvaluationException.extensionError("duration overflow: " + s);
        }
    }

    public long toMilliseconds() {
        return totalMilliseconds;
    }

    public long toSeconds() {
        // Integer division truncates toward zero, so -1,500 ms gives -1 second, not -2.
        return totalMilliseconds / 1000;
    }

    public long toMinutes() {
        return totalMilliseconds / 60_000;
    }

    public long toHours() {
        return totalMilliseconds / 3_600_000;
    }

    public long toDays() {
        return totalMilliseconds / 86_400_000;
    }

    @Override
    public int compareTo(AuthzDuration other) {
        return Long.compare(this.totalMilliseconds, other.totalMilliseconds);
    }

    @Override
    public String toString() {
        if (totalMilliseconds == 0) {
            return "0ms";
        }

        boolean negative = totalMilliseconds < 0;
        // The remainder is kept negative for both signs because negating Long.MIN_VALUE would
        // overflow, while any positive long can be negated. For 90,061,001 ms, remaining is
        // -90,061,001, which splits into d=-1, h=-1, m=-1, s=-1 and ms=-1, printed as
        // "1d1h1m1s1ms".
        long remaining = negative ? totalMilliseconds : -totalMilliseconds;

        long d = remaining / 86_400_000;
        remaining %= 86_400_000;
        long h = remaining / 3_600_000;
        remaining %= 3_600_000;
        long m = remaining / 60_000;
        remaining %= 60_000;
        long s = remaining / 1_000;
        remaining %= 1_000;
        long ms = remaining;

        var sb = new StringBuilder();
        if (negative) sb.append('-');
        // Each unit is negative or zero at this point, so only nonzero units are written, and each
        // is negated back for printing.
        if (d < 0) sb.append(-d).append('d');
        if (h < 0) sb.append(-h).append('h');
        if (m < 0) sb.append(-m).append('m');
        if (s < 0) sb.append(-s).append('s');
        if (ms < 0) sb.append(-ms).append("ms");

        return sb.toString();
    }
}
