/*
 * Parses an IPv4 or IPv6 literal, with an optional "/prefix", without DNS lookups and records
 * whether a prefix was written. A plain address gets the full prefix of 32 or 128, so isInRange
 * treats it as a one-address range. isInRange compares the leading prefix bits byte by byte, and
 * isLoopback and isMulticast build fixed ranges and test against them. Parse failures from the
 * number parser and from InetAddress are turned into extension errors.
 */
package io.elbetix.authz.engine.extensions;

import io.elbetix.authz.engine.errors.EvaluationException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP address or CIDR notation.
 * IPv6 addresses take ASCII hex digits and colons only, without scope IDs.
 */
public record IpAddress(InetAddress address, int prefixLen, boolean isCidr) {

    private static final int IP_STR_MAX_LEN = 43;

    public static IpAddress parse(String s) {
        // The length cap applies to the whole input, prefix included, and is checked before any
        // parsing.
        if (s == null || s.isEmpty() || s.length() > IP_STR_MAX_LEN) {
            throw EvaluationException.extensionError("invalid IP address: " + s);
        }
        try {
            int slash = s.indexOf('/');
            String hostPart = slash >= 0 ? s.substring(0, slash) : s;

            // Manual numeric parsing to avoid DNS lookups
            InetAddress addr = parseNumericAddress(hostPart);

            if (slash >= 0) {
                String prefixStr = s.substring(slash + 1);
                // Reject leading zeros in prefix (e.g. "/08")
                if (prefixStr.length() > 1 && prefixStr.charAt(0) == '0') {
                    throw EvaluationException.extensionError(
                            "invalid CIDR prefix: leading zeros not allowed: " + s);
                }
                int prefix = Integer.parseInt(prefixStr);
                int maxPrefix = addr.getAddress().length == 4 ? 32 : 128;
                if (prefix < 0 || prefix > maxPrefix) {
                    throw EvaluationException.extensionError(
                            "invalid CIDR prefix length: " + prefix + " for " + s);
                }
                return new IpAddress(addr, prefix, true);
            }

            int maxPrefix = addr.getAddress().length == 4 ? 32 : 128;
            return new IpAddress(addr, maxPrefix, false);
        } catch (UnknownHostException | NumberFormatException e) {
            throw EvaluationException.extensionError("invalid IP address: " + s);
        }
    }

    /**
     * Parse a numeric IP address without DNS lookups.
     * Rejects DNS hostnames, zone IDs, and IPv4-embedded IPv6.
     */
    private static InetAddress parseNumericAddress(String host) throws UnknownHostException {
        if (host.isEmpty()) {
            throw new UnknownHostException("Not a valid IP address: " + host);
        }
        // Check for IPv6 (contains ':')
        if (host.indexOf(':') >= 0) {
            // Reject IPv4-embedded IPv6 (contains '.')
            if (host.contains(".")) {
                throw new UnknownHostException("IPv4-embedded-in-IPv6 not supported: " + host);
            }
            // Length check
            if (host.length() > IP_STR_MAX_LEN) {
                throw new UnknownHostException("IPv6 address too long: " + host);
            }
            // Validate characters: only hex digits (ASCII), ':', and nothing else
            for (int i = 0; i < host.length(); i++) {
                char c = host.charAt(i);
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                        || (c >= 'A' && c <= 'F') || c == ':')) {
                    throw new UnknownHostException("Not a valid IPv6 address: " + host);
                }
            }
            // Parse with InetAddress; a literal containing ':' is never resolved via DNS
            return InetAddress.getByName(host);
        }
        // Try IPv4
        String[] parts = host.split("\\.", -1);
        if (parts.length == 4) {
            byte[] bytes = new byte[4];
            boolean valid = true;
            for (int i = 0; i < 4; i++) {
                try {
                    String part = parts[i];
                    // No leading zeros allowed (except "0" itself)
                    if (part.length() > 1 && part.charAt(0) == '0') {
                        valid = false;
                        break;
                    }
                    int octet = Integer.parseInt(part);
                    // Negative text such as "-1" parses but fails this range check, and "256"
                    // fails the upper bound.
                    if (octet < 0 || octet > 255) {
                        valid = false;
                        break;
                    }
                    bytes[i] = (byte) octet;
                } catch (NumberFormatException e) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                return InetAddress.getByAddress(bytes);
            }
        }
        throw new UnknownHostException("Not a valid IPv4 address: " + host);
    }

    public boolean isIpv4() {
        return address.getAddress().length == 4;
    }

    public boolean isIpv6() {
        return address.getAddress().length == 16;
    }

    public boolean isLoopback() {
        if (isIpv4()) {
            var addr = fromBytes(new byte[]{127, 0, 0, 0});
            var loopbackRange = new IpAddress(addr, 8, true);
            return isInRange(loopbackRange);
        }
        var addr = fromBytes(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        var loopbackRange = new IpAddress(addr, 128, true);
        return isInRange(loopbackRange);
    }

    public boolean isMulticast() {
        if (isIpv4()) {
            var addr = fromBytes(new byte[]{(byte) 224, 0, 0, 0});
            var multicastRange = new IpAddress(addr, 4, true);
            return isInRange(multicastRange);
        }
        var addr = fromBytes(new byte[]{(byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        var multicastRange = new IpAddress(addr, 8, true);
        return isInRange(multicastRange);
    }

    /**
     * Build an address from raw bytes without DNS lookups.
     */
    private static InetAddress fromBytes(byte[] bytes) {
        // getByAddress only throws for a byte array whose length is neither 4 nor 16, and every
        // array passed in here has length 4 or 16.
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Check if this IP address is in the given range (CIDR or single IP).
     */
    public boolean isInRange(IpAddress range) {
        byte[] thisBytes = address.getAddress();
        byte[] rangeBytes = range.address.getAddress();

        // An IPv4 value is never inside an IPv6 range, or the other way round.
        if (thisBytes.length != rangeBytes.length) {
            return false;
        }

        if (isCidr && prefixLen < range.prefixLen) {
            return false;
        }

        int prefix = range.prefixLen;
        for (int i = 0; i < thisBytes.length && prefix > 0; i++, prefix -= 8) {
            // Full bytes are compared whole and the last partial byte is masked; for prefix 12 the
            // first byte uses 0xFF and the second uses (0xFF << 4) & 0xFF = 0xF0. A prefix of 0
            // skips the loop, so any address of the same family matches.
            int mask = prefix >= 8 ? 0xFF : (0xFF << (8 - prefix)) & 0xFF;
            if ((thisBytes[i] & mask) != (rangeBytes[i] & mask)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IpAddress ip)) return false;
        return address.equals(ip.address) && prefixLen == ip.prefixLen;
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + prefixLen;
    }

    @Override
    public String toString() {
        // The prefix is written only for values that were parsed with one, so a plain address
        // prints without "/32" or "/128".
        return isCidr ? address.getHostAddress() + "/" + prefixLen : address.getHostAddress();
    }
}
