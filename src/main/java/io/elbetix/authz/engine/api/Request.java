package io.elbetix.authz.engine.api;

import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.value.RestrictedExpression;
import io.elbetix.authz.engine.value.Value;

import java.util.Map;

/**
 * Authorization request: principal, action, resource and a typed {@link Context}.
 *
 * <p>The {@link Context} component is a typed {@link Context}, not the
 * record {@link Value} it lowers to; {@link #context()} returns that lowered
 * value. A {@code null} context is replaced by the shared
 * {@link Context#empty()} instance.
 */
public record Request(EntityUID principal, EntityUID action, EntityUID resource, Context ctx) {
    /**
     * Principal, action and resource are required; each missing one throws a NullPointerException
     * naming it.
     */
    public Request {
        if (principal == null) {
            throw new NullPointerException("principal");
        }
        if (action == null) {
            throw new NullPointerException("action");
        }
        if (resource == null) {
            throw new NullPointerException("resource");
        }
        if (ctx == null) {
            // A null ctx is normalised here so context() never dereferences null.
            ctx = Context.empty();
        }
    }

    /**
     * Convenience constructor: build the {@code ctx} {@link Context} from
     * {@code name -> RestrictedExpression} pairs.
     */
    public Request(EntityUID principal, EntityUID action, EntityUID resource,
            Map<String, RestrictedExpression> contextPairs) {
        // Pairs are copied into a sorted Context; a null map throws.
        this(principal, action, resource, Context.fromPairs(contextPairs));
    }

    /**
     * Constructor for callers that don't supply a context.
     */
    public Request(EntityUID principal, EntityUID action, EntityUID resource) {
        this(principal, action, resource, Context.empty());
    }

    /**
     * Lower the typed {@link Context} component to its canonical
     * {@link Value}. Cached after first call (see
     * {@link Context#toValue}).
     */
    public Value context() {
        // The record accessor ctx() returns the typed Context; this returns its lowered record
        // value.
        return ctx.toValue();
    }

    /**
     * Construct a {@code Request} whose context is built from {@link Value}s
     * (see {@link Context#fromValues(Map)}).
     */
    public static Request withValues(EntityUID principal, EntityUID action,
            EntityUID resource, Map<String, Value> contextValues) {
        return new Request(principal, action, resource, Context.fromValues(contextValues));
    }
}
