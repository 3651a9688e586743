/*
 * Slots a template condition can leave open; they are bound when linking.
 */
package io.elbetix.authz.engine.ast;

public enum SlotId {
    PRINCIPAL, RESOURCE
}
