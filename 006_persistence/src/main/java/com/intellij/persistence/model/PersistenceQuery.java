package com.intellij.persistence.model;

/**
 * A named query (or named native query) declared in the mappings or on a class.
 */
public interface PersistenceQuery {
}
