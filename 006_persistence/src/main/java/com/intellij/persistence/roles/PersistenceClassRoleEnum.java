package com.intellij.persistence.roles;

/**
 * The part a class plays in a unit's mappings.
 */
public enum PersistenceClassRoleEnum {
  ENTITY, EMBEDDABLE, MAPPED_SUPERCLASS, ENTITY_LISTENER
}
