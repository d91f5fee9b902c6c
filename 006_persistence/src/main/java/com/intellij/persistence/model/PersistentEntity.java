package com.intellij.persistence.model;

/**
 * A mapped class with its own table and identity.
 */
public interface PersistentEntity extends PersistentEntityBase {
}
