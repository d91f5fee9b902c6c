package com.intellij.persistence.model.manipulators;

/**
 * Edits a model element of type T. Implementations have one public constructor taking the element;
 * the registry builds them through it.
 */
public interface PersistenceManipulator<T> {
}
