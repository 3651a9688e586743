/*
 * Checks a decimal literal's shape, pads it to a fixed scale of 4 and range-checks it in parse;
 * compareTo and toString then work on that scaled BigDecimal.
 */
package io.elbetix.authz.engine.extensions;

import io.elbetix.authz.engine.errors.EvaluationException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal with up to 4 decimal places, backed by {@link BigDecimal}.
 * Scale is always 4.
 */
public record AuthzDecimal(BigDecimal value) implements Comparable<AuthzDecimal> {

    /**
     * The bounds are Long.MIN_VALUE and Long.MAX_VALUE divided by 10,000, so any value parse
     * accepts, multiplied by 10,000, fits in a long.
     */
    private static final BigDecimal MIN_VALUE = new BigDecimal("-922337203685477.5808");
    private static final BigDecimal MAX_VALUE = new BigDecimal("922337203685477.5807");

    /**
     * Parse a decimal string, requiring a decimal point and at most 4 decimal places.
     */
    public static AuthzDecimal parse(String s) {
        // Digits are required on both sides of the point, with one to four after it, so "1", ".5"
        // and "1.23456" all fail here.
        if (!s.matches("-?\\d+\\.\\d{1,4}")) {
            throw EvaluationException.extensionError("invalid decimal format: " + s);
        }
        try {
            // UNNECESSARY never has to round, because the pattern caps the fraction at four
            // digits; "1.5" becomes 1.5000, which toString prints as "1.5000".
            var bd = new BigDecimal(s).setScale(4, RoundingMode.UNNECESSARY);
            if (bd.compareTo(MAX_VALUE) > 0 || bd.compareTo(MIN_VALUE) < 0) {
                throw EvaluationException.extensionError("decimal out of range: " + s);
            }
            return new AuthzDecimal(bd);
        } catch (ArithmeticException | NumberFormatException e) {
            throw EvaluationException.extensionError("invalid decimal: " + s);
        }
    }

    @Override
    public int compareTo(AuthzDecimal other) {
        return this.value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
