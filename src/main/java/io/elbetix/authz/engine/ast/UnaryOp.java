/*
 * One-operand expression operators used by UnaryApp nodes; NOT is built by Expr.not.
 */
package io.elbetix.authz.engine.ast;

public enum UnaryOp {
    NOT, NEG, IS_EMPTY
}
