package io.elbetix.authz.engine.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * AST representation of a string wildcard pattern.
 * Compiled once at construction — no per-request regex allocation.
 *
 * <p>Pattern components: literal strings and wildcard segments ({@code *}).
 * String literals may contain escaped {@code *} as {@code \*}.
 */
public final class WildcardPattern {

    /**
     * A parsed pattern alternates between Literal and Wildcard and never holds two of the same
     * kind in a row. For example, "a*b" becomes [Literal a, Wildcard, Literal b].
     */
    public sealed interface Component permits Component.Literal, Component.Wildcard {
        record Literal(String text) implements Component {}
        record Wildcard() implements Component {}
    }

    private final List<Component> components;
    private final String original;

    public WildcardPattern(String pattern) {
        this.original = pattern;
        this.components = parse(pattern);
    }

    /**
     * Parses a pattern string into structured components.
     * {@code *} is the wildcard; {@code \*} is an escaped literal asterisk.
     */
    private static List<Component> parse(String pattern) {
        List<Component> result = new ArrayList<>();
        StringBuilder literal = new StringBuilder();

        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                if (!literal.isEmpty()) {
                    result.add(new Component.Literal(literal.toString()));
                    literal.setLength(0);
                }
                // Only add wildcard if last component is not already a wildcard
                if (result.isEmpty() || !(result.getLast() instanceof Component.Wildcard)) {
                    result.add(new Component.Wildcard());
                }
            } else if (c == '\\') {
                // Continues after the last character the escape consumed; the loop's i++ then
                // steps past it.
                i = appendEscape(pattern, i, literal);
            } else {
                literal.append(c);
            }
        }
        if (!literal.isEmpty()) {
            result.add(new Component.Literal(literal.toString()));
        }
        return List.copyOf(result);
    }

    private static int appendEscape(String pattern, int backslash, StringBuilder literal) {
        if (backslash + 1 >= pattern.length()) {
            throw new IllegalArgumentException("Unterminated escape sequence in pattern: " + pattern);
        }
        char next = pattern.charAt(backslash + 1);
        switch (next) {
            case '*' -> literal.append('*');
            case 'n' -> literal.append('\n');
            case 'r' -> literal.append('\r');
            case 't' -> literal.append('\t');
            case '0' -> literal.append('\0');
            case '\\' -> literal.append('\\');
            case '"' -> literal.append('"');
            case '\'' -> literal.append('\'');
            case 'u' -> {
                int open = backslash + 2;
                int close = pattern.indexOf('}', open + 1);
                if (open >= pattern.length() || pattern.charAt(open) != '{' || close < 0) {
                    throw new IllegalArgumentException("Invalid unicode escape sequence in pattern: " + pattern);
                }
                literal.appendCodePoint(Integer.parseInt(pattern.substring(open + 1, close), 16));
                return close;
            }
            default -> throw new IllegalArgumentException("Invalid escape sequence in pattern: \\" + next);
        }
        return backslash + 1;
    }

    /**
     * Tests whether the given string matches this pattern.
     *
     * @param input string to match
     * @return true if the input matches the pattern
     */
    public boolean matches(String input) {
        if (components.isEmpty()) {
            // An empty pattern matches only the empty string.
            return input.isEmpty();
        }
        boolean startsWithWildcard = components.getFirst() instanceof Component.Wildcard;
        boolean endsWithWildcard = components.getLast() instanceof Component.Wildcard;

        // Collect literal segments
        List<String> segments = new ArrayList<>();
        for (Component comp : components) {
            if (comp instanceof Component.Literal lit) {
                segments.add(lit.text());
            }
        }

        // With no wildcard the pattern holds exactly one Literal, because adjacent literals are
        // always merged, so an exact comparison is enough.
        if (!startsWithWildcard && !endsWithWildcard && segments.size() == components.size()) {
            // Pure literal sequence (no wildcards at all)
            StringBuilder full = new StringBuilder();
            for (String s : segments) full.append(s);
            return full.toString().equals(input);
        }

        int start = 0;
        int end = input.length();
        int segIdx = 0;

        // If not starting with wildcard, first literal must match at start
        if (!startsWithWildcard && !segments.isEmpty()) {
            String prefix = segments.get(segIdx);
            if (!input.startsWith(prefix)) return false;
            start = prefix.length();
            segIdx++;
        }

        // If not ending with wildcard, last literal must match at end
        if (!endsWithWildcard && segIdx < segments.size()) {
            // Reserve last segment for end check
            String suffix = segments.get(segments.size() - 1);
            if (!input.substring(0, end).endsWith(suffix)) return false;
            end -= suffix.length();
            // Prefix and suffix overlap. Pattern "ab*ba" against "aba" leaves start=2 and end=1,
            // so there is no match.
            if (end < start) return false;
            // Match remaining middle components
            int lastMiddle = segments.size() - 1;
            while (segIdx < lastMiddle) {
                String seg = segments.get(segIdx);
                // Taking the leftmost occurrence leaves the most room for later segments, so no
                // backtracking is needed.
                int found = input.indexOf(seg, start);
                if (found < 0 || found + seg.length() > end) return false;
                start = found + seg.length();
                segIdx++;
            }
        } else {
            // Match all remaining middle segments
            while (segIdx < segments.size()) {
                String seg = segments.get(segIdx);
                int found = input.indexOf(seg, start);
                if (found < 0 || found + seg.length() > end) return false;
                start = found + seg.length();
                segIdx++;
            }
        }
        return start <= end;
    }

    public String original() {
        return original;
    }

    @Override
    public String toString() {
        return original;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the source text. "a**b" and "a*b" match the same inputs but are not
        // equal.
        return o instanceof WildcardPattern p && original.equals(p.original);
    }

    @Override
    public int hashCode() {
        return original.hashCode();
    }
}
