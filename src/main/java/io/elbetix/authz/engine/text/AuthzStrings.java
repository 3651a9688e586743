/*
 * Turns the inside of a quoted literal into its real characters in one pass, copying plain
 * characters and replacing each backslash escape. Any malformed escape raises
 * IllegalArgumentException that quotes the whole input.
 */
package io.elbetix.authz.engine.text;

/** String literal helpers shared by the policy and schema parsers. */
public final class AuthzStrings {

    private AuthzStrings() {}

    /**
     * Resolves the escapes of a string literal's inside: {@code \n \r \t \0 \\ \" \'} and
     * a unicode escape, backslash u{hex}.
     *
     * @throws IllegalArgumentException on an unknown or unterminated escape
     */
    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // Input that ends in a single backslash has nothing to escape and fails here.
            if (++i >= s.length()) {
                throw new IllegalArgumentException("unterminated escape sequence in: " + s);
            }
            char next = s.charAt(i);
            switch (next) {
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case '0' -> sb.append('\0');
                case '\\', '"', '\'' -> sb.append(next);
                case 'u' -> {
                    int close = s.indexOf('}', i);
                    // Needs an opening brace right after u and a closing brace at least two
                    // characters further on, so an escape with empty braces is rejected. For
                    // u{41}, close is i + 4 and the hex digits 41 become code point 65.
                    if (i + 1 >= s.length() || s.charAt(i + 1) != '{' || close < i + 3) {
                        throw new IllegalArgumentException("invalid unicode escape in: " + s);
                    }
                    try {
                        sb.appendCodePoint(Integer.parseInt(s.substring(i + 2, close), 16));
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("invalid unicode escape in: " + s);
                    }
                    // Jumps to the closing brace, and the loop's increment then steps past it.
                    i = close;
                }
                default -> throw new IllegalArgumentException("invalid escape sequence \\" + next + " in: " + s);
            }
        }
        return sb.toString();
    }
}
