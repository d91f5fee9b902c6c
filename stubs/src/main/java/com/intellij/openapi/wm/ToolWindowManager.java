// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/** The tool windows of a project. */
public abstract class ToolWindowManager {
  public static ToolWindowManager getInstance(@NotNull Project project) {
    return project.getComponent(ToolWindowManager.class);
  }

  @NotNull
  public abstract ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor);

  @NotNull
  public abstract ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor, boolean secondary);

  @NotNull
  public abstract ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor, @NotNull Disposable parentDisposable);

  @NotNull
  public abstract ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor, @NotNull Disposable parentDisposable, boolean canWorkInDumbMode);

  @NotNull
  public abstract ToolWindow registerToolWindow(@NotNull String id, @NotNull JComponent component, @NotNull ToolWindowAnchor anchor);

  public abstract void unregisterToolWindow(@NotNull String id);

  @Nullable
  public abstract ToolWindow getToolWindow(String id);

  @NotNull
  public abstract String[] getToolWindowIds();

  @Nullable
  public abstract String getActiveToolWindowId();

  /** Gives the focus back to the editor area. */
  public abstract void activateEditorComponent();

  public abstract void invokeLater(@NotNull Runnable runnable);
}
