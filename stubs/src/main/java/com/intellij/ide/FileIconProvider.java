// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

/** Gives a file's icon (the fileIconProvider extension point); null leaves it to others. */
public interface FileIconProvider {
  Icon getIcon(VirtualFile file, int flags, Project project);
}
