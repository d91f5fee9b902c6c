/*
 * Supplies editor tab colors for files from the project's database color settings. A color is
 * returned only when coloring is enabled and applies to editor tabs; otherwise null means no tab
 * color.
 */
package com.intellij.persistence.database.view;

import com.intellij.openapi.fileEditor.impl.EditorTabColorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public class DatabaseEditorTabColorProvider implements EditorTabColorProvider {

  @Nullable
  public Color getEditorTabColor(final Project project, final VirtualFile file) {
    final DatabaseColorManager.LocalColors state =
      DatabaseColorManager.getLocalColorManager(project).getState();
    if (state.useColors && state.inEditorTabs)
      return DatabaseColorManager.getColorImpl(file);
    return null;
  }

}
