// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Fills a tool window declared by a toolWindow extension with its contents. */
public interface ToolWindowFactory {
  void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow);

  default void init(@NotNull ToolWindow window) {
  }

  default boolean shouldBeAvailable(@NotNull Project project) {
    return true;
  }
}
