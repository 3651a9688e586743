package io.elbetix.authz.engine.schema;

import io.elbetix.authz.engine.entity.Entities;
import io.elbetix.authz.engine.entity.Entity;
import io.elbetix.authz.engine.entity.EntityUID;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Combines the authorization schema and the published entities into the entity set that is
 * actually used when authorizing a request.
 *
 * <p>When the schema declares actions, the action entities synthesized from the schema replace
 * the published ones, and published actions that differ from their declaration are reported
 * rather than applied. Other entities are used as published.
 *
 */
public final class EvaluationEntities {

    /**
     * The entity set to evaluate and the actions whose published definition contradicted the
     * schema.
     *
     * <p>A non-empty {@link #mismatchedActionEntities() mismatch list} is not an error. The
     * entities are evaluated as the schema prescribes; the list is empty when the schema declares
     * no actions.
     */
    public record Result(Entities entities, List<EntityUID> mismatchedActionEntities) {}

    private EvaluationEntities() {}

    /**
     * @param published the published entities, never {@code null}.
     * @param schema the parsed schema, which may be {@code null}, in which case the published
     *     entities are used as they are.
     * @return the entity set to evaluate, together with the published actions that contradict the
     *     schema.
     * @throws IllegalArgumentException if the action groups of the schema cannot be applied to the
     *     published entities.
     */
    public static Result build(Entities published, AuthzSchema schema) {
        Objects.requireNonNull(published, "published");
        if (schema == null) {
            return new Result(published, List.of());
        }
        List<Entity> declaredActions = schema.synthesizedActionEntities();
        // With no declared actions the published entities pass through unchanged and nothing is
        // compared.
        if (declaredActions.isEmpty()) {
            return new Result(published, List.of());
        }
        // Validate the declared action groups before merging them.
        schema.validateActionGroups();
        return withDeclaredActions(published, declaredActions);
    }

    /**
     * Precondition: published.uid() is a key of declaredActions, or declared is null. Transitive
     * ancestors are compared rather than direct parents, so a published action naming its
     * grandparent directly still matches; each side is walked in its own store.
     */
    static boolean matchesDeclaration(Entity published, Entities publishedStore, Map<EntityUID, Entity> declaredActions) {
        Entity declared = declaredActions.get(published.uid());
        return (
            published.attrs().equals(declared.attrs()) &&
            published.tags().equals(declared.tags()) &&
            ancestors(published, publishedStore::get).equals(ancestors(declared, declaredActions::get))
        );
    }

    static Map<EntityUID, Entity> byUid(List<Entity> declaredActions) {
        Map<EntityUID, Entity> declaredByUid = new HashMap<>();
        for (Entity action : declaredActions) {
            // A later action with the same UID replaces an earlier one.
            declaredByUid.put(action.uid(), action);
        }
        return declaredByUid;
    }

    /**
     * The reached set stops the walk on cycles; a parent UID the lookup cannot find still counts
     * as an ancestor but is not expanded.
     */
    private static Set<EntityUID> ancestors(Entity entity, Function<EntityUID, Entity> lookup) {
        Set<EntityUID> reached = new HashSet<>();
        Deque<EntityUID> pending = new ArrayDeque<>(entity.parents());
        while (!pending.isEmpty()) {
            EntityUID next = pending.pop();
            if (!reached.add(next)) {
                continue;
            }
            Entity parent = lookup.apply(next);
            if (parent != null) {
                pending.addAll(parent.parents());
            }
        }
        return reached;
    }

    private static Result withDeclaredActions(Entities published, List<Entity> declaredActions) {
        Map<EntityUID, Entity> declaredByUid = byUid(declaredActions);
        List<Entity> merged = new ArrayList<>(declaredActions.size() + published.size());
        // Declared actions go first; a published entity with a declared UID is never added,
        // whether it matches its declaration or not.
        merged.addAll(declaredActions);

        List<EntityUID> mismatched = new ArrayList<>();
        for (Entity entity : published.all()) {
            if (!declaredByUid.containsKey(entity.uid())) {
                // Every other published entity is added through copy().
                merged.add(entity.copy());
            } else if (!matchesDeclaration(entity, published, declaredByUid)) {
                mismatched.add(entity.uid());
            }
        }
        // Sorted by string form so the report order does not depend on the store's iteration
        // order.
        mismatched.sort(Comparator.comparing(EntityUID::toString));

        try {
            return new Result(Entities.create(merged), List.copyOf(mismatched));
        } catch (IllegalStateException | StackOverflowError e) {
            // Entities.create fails with these when the merged action groups are inconsistent;
            // surface them as an entity-load failure.
            throw new IllegalArgumentException(
                "the action groups of the schema cannot be applied to these entities: " + reasonOf(e),
                e
            );
        }
    }

    private static String reasonOf(Throwable cause) {
        // A throwable may carry no message, for instance a StackOverflowError, so its class name
        // stands in.
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }
}
