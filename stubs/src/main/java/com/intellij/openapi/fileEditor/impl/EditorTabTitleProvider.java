// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Gives an editor tab its title (editorTabTitleProvider extensions); the file's name otherwise. */
public interface EditorTabTitleProvider {
  ExtensionPointName<EditorTabTitleProvider> EP_NAME = ExtensionPointName.create("com.intellij.editorTabTitleProvider");

  @Nullable
  String getEditorTabTitle(@NotNull Project project, @NotNull VirtualFile file);
}
