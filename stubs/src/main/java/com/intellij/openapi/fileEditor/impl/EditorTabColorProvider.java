// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

/** Gives an editor tab its background colour (editorTabColorProvider extensions). */
public interface EditorTabColorProvider {
  ExtensionPointName<EditorTabColorProvider> EP_NAME = ExtensionPointName.create("com.intellij.editorTabColorProvider");

  @Nullable
  Color getEditorTabColor(@NotNull Project project, @NotNull VirtualFile file);
}
