// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

/** A file editor that can show the place a navigatable points at. */
public interface NavigatableFileEditor extends FileEditor {
  boolean canNavigateTo(@NotNull Navigatable navigatable);

  void navigateTo(@NotNull Navigatable navigatable);
}
