package io.elbetix.authz.engine.extensions;

import io.elbetix.authz.engine.errors.EvaluationException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * ISO 8601 datetime with required timezone.
 */
public record AuthzDatetime(OffsetDateTime value) implements Comparable<AuthzDatetime> {

    /**
     * STRICT with "uuuu" rejects impossible dates such as 2023-02-30 instead of adjusting them.
     * Under STRICT, "yyyy" would also need an era.
     */
    private static final DateTimeFormatter DATE_ONLY = DateTimeFormatter.ofPattern("uuuu-MM-dd")
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Reads offsets such as +0530, with Z for a zero offset. toString writes offsets this way.
     */
    private static final DateTimeFormatter OFFSET_NO_COLON = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .appendOffset("+HHmm", "Z")
            .toFormatter()
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Second attempt, for offsets written with a colon such as +05:30.
     */
    private static final DateTimeFormatter OFFSET_WITH_COLON = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .appendOffset("+HH:MM", "Z")
            .toFormatter()
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Parse an ISO 8601 datetime string. Accepts date-only and full datetime formats.
     * Requires timezone. Accepts ±hhmm and ±hh:mm offset formats.
     */
    public static AuthzDatetime parse(String s) {
        if (s == null || s.isEmpty()) {
            throw EvaluationException.extensionError("invalid datetime: empty string");
        }

        // Reject leading/trailing whitespace
        if (!s.equals(s.strip())) {
            throw EvaluationException.extensionError("invalid datetime: " + s);
        }

        // Date-only: YYYY-MM-DD (10 chars, dashes at positions 4 and 7)
        if (s.length() == 10 && s.charAt(4) == '-' && s.charAt(7) == '-') {
            // The year must be four ASCII digits; \d here does not match digits from other
            // scripts.
            if (!s.substring(0, 4).matches("\\d{4}")) {
                throw EvaluationException.extensionError("invalid datetime: " + s);
            }
            try {
                var date = LocalDate.parse(s, DATE_ONLY);
                // A bare date means midnight UTC, so "2024-03-01" becomes 2024-03-01T00:00Z.
                return new AuthzDatetime(date.atStartOfDay().atOffset(ZoneOffset.UTC));
            } catch (DateTimeParseException e) {
                throw EvaluationException.extensionError("invalid datetime: " + s);
            }
        }

        // Full datetime: must contain T
        if (!s.contains("T")) {
            // A 10-character string without dashes at positions 4 and 7 also ends up here and then
            // needs a T.
            throw EvaluationException.extensionError("invalid datetime: " + s);
        }

        // Reject non-ASCII digits in year portion
        if (s.length() < 4 || !s.substring(0, 4).matches("\\d{4}")) {
            throw EvaluationException.extensionError("invalid datetime: " + s);
        }
        // The fifth character must be '-'. This rejects five-digit or signed years and compact
        // dates like 20240301T...
        if (s.length() > 4 && s.charAt(4) != '-') {
            throw EvaluationException.extensionError("invalid datetime: " + s);
        }

        // Must have timezone (Z, +, or - after the T)
        var afterT = s.substring(s.indexOf('T') + 1);
        // Only checks that an offset is present; the formatters below validate it. A '-' after the
        // T can only be an offset sign, because the date's dashes come before it.
        if (!afterT.contains("Z") && !afterT.contains("+") && !afterT.contains("-")) {
            throw EvaluationException.extensionError("invalid datetime: missing timezone: " + s);
        }

        // If there's a fractional part, it must be exactly 3 digits (milliseconds)
        var dotIdx = afterT.indexOf('.');
        // For example, "12:00:00.500Z" passes, while "12:00:00.5Z" and "12:00:00.5000Z" fail.
        if (dotIdx >= 0) {
            var fracEnd = dotIdx + 1;
            while (fracEnd < afterT.length() && Character.isDigit(afterT.charAt(fracEnd))) {
                fracEnd++;
            }
            var fracDigits = fracEnd - dotIdx - 1;
            if (fracDigits != 3) {
                throw EvaluationException.extensionError(
                        "invalid datetime: milliseconds must be exactly 3 digits: " + s);
            }
        }

        // Try parsing with no-colon offset format (+HHmm)
        try {
            // Z parses with either formatter. An offset with a colon fails here and is retried
            // below.
            return new AuthzDatetime(OffsetDateTime.parse(s, OFFSET_NO_COLON));
        } catch (DateTimeParseException ignored) {
            // Try next format
        }

        // Try parsing with colon offset format (+HH:MM)
        try {
            return new AuthzDatetime(OffsetDateTime.parse(s, OFFSET_WITH_COLON));
        } catch (DateTimeParseException ignored) {
            // Fall through
        }

        throw EvaluationException.extensionError("invalid datetime: " + s);
    }

    /**
     * Truncates the instant to midnight UTC, not to the local date in the value's offset.
     * 2024-03-01T01:00+02:00 is 2024-02-29T23:00Z and becomes 2024-02-29T00:00Z.
     */
    public AuthzDatetime toDate() {
        try {
            // toEpochMilli throws ArithmeticException for instants beyond the long millisecond
            // range, which OffsetDateTime can still hold.
            var epochMillis = value.toInstant().toEpochMilli();
            var millisPerDay = 86_400_000L;
            // floorMod makes pre-1970 instants round down. For -1 ms it gives 86_399_999, so the
            // date is 1969-12-31.
            var dayMillis = Math.floorMod(epochMillis, millisPerDay);
            var dateMillis = Math.subtractExact(epochMillis, dayMillis);
            return new AuthzDatetime(Instant.ofEpochMilli(dateMillis).atOffset(ZoneOffset.UTC));
        } catch (ArithmeticException e) {
            throw EvaluationException.extensionError("datetime overflow in toDate");
        }
    }

    public AuthzDuration toTime() {
        try {
            var epochMillis = value.toInstant().toEpochMilli();
            var millisPerDay = 86_400_000L;
            // Milliseconds since midnight UTC, always from 0 to 86_399_999.
            var timeMillis = Math.floorMod(epochMillis, millisPerDay);
            return new AuthzDuration(timeMillis);
        } catch (ArithmeticException e) {
            throw EvaluationException.extensionError("datetime overflow in toTime");
        }
    }

    @Override
    public int compareTo(AuthzDatetime other) {
        // Ordering is by instant, so 12:00Z and 14:00+0200 compare equal.
        return this.value.toInstant().compareTo(other.value.toInstant());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof AuthzDatetime that) {
            // The offset is ignored, unlike in the record's generated equality. This keeps equals
            // consistent with compareTo and hashCode.
            return this.value.toInstant().equals(that.value.toInstant());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.toInstant().hashCode();
    }

    /** Date and time up to whole seconds, as parse reads them. */
    private static final DateTimeFormatter WRITE_SECONDS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");

    private static final DateTimeFormatter WRITE_OFFSET = new DateTimeFormatterBuilder()
            .appendOffset("+HHmm", "Z")
            .toFormatter();

    /**
     * Writes the form parse reads: milliseconds, when there are any, always as three digits.
     */
    @Override
    public String toString() {
        var millis = value.getNano() == 0 ? "" : String.format(".%03d", value.getNano() / 1_000_000);
        return WRITE_SECONDS.format(value) + millis + WRITE_OFFSET.format(value);
    }
}
