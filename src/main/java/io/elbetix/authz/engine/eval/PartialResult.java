package io.elbetix.authz.engine.eval;

/**
 * Result from partial evaluation of a policy condition.
 */
public enum PartialResult {
    /** Definitely allows access */
    ALLOW,
    
    /** Definitely denies access */
    DENY,
    
    /** Condition is not satisfied */
    NOT_SATISFIED,
    
    /** Residual policy - needs more information */
    RESIDUAL
}
