/*
 * Two-operand expression operators: comparison, arithmetic, membership, set and tag tests.
 */
package io.elbetix.authz.engine.ast;

public enum BinaryOp {
    EQ, LESS, LESS_EQ, ADD, SUB, MUL, IN, CONTAINS, CONTAINS_ALL, CONTAINS_ANY, GET_TAG, HAS_TAG
}
