package com.intellij.persistence.model.manipulators;

import com.intellij.openapi.actionSystem.Presentation;

import org.jetbrains.annotations.NotNull;

/**
 * An action a manipulator offers. Several of them can be merged into one: its void and boolean
 * methods then run on every enabled one.
 */
public interface PersistenceAction {
  @NotNull
  Presentation getPresentation();
}
