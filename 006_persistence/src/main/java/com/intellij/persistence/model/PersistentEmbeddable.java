package com.intellij.persistence.model;

/**
 * A class whose attributes are stored in the tables of the entities embedding it.
 */
public interface PersistentEmbeddable extends PersistentObject {
}
