/*
 * Holds the outcome of partially evaluating one expression: either a computed value or a leftover
 * expression still to be resolved. Callers test isConcrete or isResidual before calling value or
 * residual.
 */
package io.elbetix.authz.engine.eval;

import io.elbetix.authz.engine.ast.Expr;
import io.elbetix.authz.engine.value.Value;

/**
 * A partial value can be either concrete or residual.
 * Uses sealed interface for type-safe pattern matching.
 */
public sealed interface PartialValue permits PartialValue.Concrete, PartialValue.Residual {
    
    record Concrete(Value value) implements PartialValue {}
    
    record Residual(Expr expr) implements PartialValue {}
    
    default boolean isConcrete() { 
        return this instanceof Concrete; 
    }
    
    default boolean isResidual() { 
        return this instanceof Residual; 
    }
    
    /**
     * Calling this on a residual throws IllegalStateException, as residual does on a concrete
     * value.
     */
    default Value value() {
        if (this instanceof Concrete c) return c.value();
        throw new IllegalStateException("Not a concrete value");
    }
    
    default Expr residual() {
        if (this instanceof Residual r) return r.expr();
        throw new IllegalStateException("Not a residual");
    }
    
    // Factory methods
    static PartialValue of(Value v) {
        // Overloads of of pick the variant by argument type.
        return new Concrete(v);
    }
    
    static PartialValue of(Expr e) {
        return new Residual(e);
    }
}
