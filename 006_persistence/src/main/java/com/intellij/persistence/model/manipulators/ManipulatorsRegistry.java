package com.intellij.persistence.model.manipulators;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.Consumer;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Maps model element classes to the manipulators that edit them. Each extension of EP_NAME is
 * given the registry when it is created, to register its manipulators.
 */
public interface ManipulatorsRegistry {
  ExtensionPointName<Consumer<ManipulatorsRegistry>> EP_NAME =
    ExtensionPointName.create("com.intellij.persistence.manipulatorsProvider");

  /**
   * The manipulators of the given kind of every implementation of the element, merged into one;
   * null when there is none.
   */
  @Nullable
  <N extends PersistenceManipulator> N getManipulator(Object element, Class<N> manipulatorClass);

  <T> void registerManipulator(Class<? extends T> targetClass, Class<? extends PersistenceManipulator<T>> manipulatorClass);

  PersistenceAction getMergedPersistenceAction(Collection<PersistenceAction> actions);
}
