/*
 * Whether a satisfied policy permits or forbids; forbid wins when both are satisfied.
 */
package io.elbetix.authz.engine.ast;

public enum Effect {
    PERMIT, FORBID
}
