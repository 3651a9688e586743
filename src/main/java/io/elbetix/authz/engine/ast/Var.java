/*
 * Request variables a condition can refer to; Expr.principal() and the matching factories wrap
 * them.
 */
package io.elbetix.authz.engine.ast;

public enum Var {
    PRINCIPAL, ACTION, RESOURCE, CONTEXT
}
