package com.intellij.persistence.model;

/**
 * A mapped superclass: its attributes are mapped in the tables of the entities extending it.
 */
public interface PersistentSuperclass extends PersistentEntityBase {
}
