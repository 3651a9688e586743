/*
 * Outcome of an authorization check; DENY also covers the case where no policy matched.
 */
package io.elbetix.authz.engine.api;

public enum Decision {
    ALLOW, DENY
}
