package com.intellij.persistence.model;

/**
 * An attribute that is not stored.
 */
public interface PersistentTransientAttribute extends PersistentAttribute {
}
