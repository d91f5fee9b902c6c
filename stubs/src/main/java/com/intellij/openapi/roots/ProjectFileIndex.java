// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Which content root and module hold a file. */
public interface ProjectFileIndex {
  static ProjectFileIndex getInstance(Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex();
  }

  VirtualFile getContentRootForFile(VirtualFile file);

  Module getModuleForFile(VirtualFile file);

  boolean isInContent(VirtualFile file);
}
