package io.elbetix.authz.engine.schema;

import io.elbetix.authz.engine.entity.EntityUID;

import java.util.Map;
import java.util.Set;

/**
 * Declaration of a single action: the entity types it can apply to as a
 * principal and as a resource, the type of the action context record, and its
 * place in the action hierarchy.
 *
 * <p>{@link #memberOf()} names the group actions this action sits inside. An
 * unset value is empty and the action is a hierarchy root.
 *
 * <p>{@link #contextType()} always holds a {@link SchemaType.RecordType}; an
 * unset context is an empty record with no additional fields allowed beyond
 * its declared ones.
 */
public record ActionSchema(
    String name,
    Set<String> appliesTo_principalTypes,
    Set<String> appliesTo_resourceTypes,
    SchemaType.RecordType contextType,
    Set<EntityUID> memberOf
) {
  public ActionSchema {
    // Copies detach the record from later changes to the caller's sets. A null set becomes empty,
    // and Set.copyOf throws NullPointerException on a null element.
    appliesTo_principalTypes =
        appliesTo_principalTypes != null ? Set.copyOf(appliesTo_principalTypes) : Set.of();
    appliesTo_resourceTypes =
        appliesTo_resourceTypes != null ? Set.copyOf(appliesTo_resourceTypes) : Set.of();
    if (contextType == null) {
      contextType = new SchemaType.RecordType(Map.of(), false);
    }
    // A null memberOf becomes empty, so the action is a hierarchy root.
    memberOf = memberOf != null ? Set.copyOf(memberOf) : Set.of();
  }
}
