// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class ModuleUtilCore {
  /** The module whose folder holds the element's file; null for elements outside any module, or without a file. */
  public static Module findModuleForPsiElement(PsiElement element) {
    if (element == null) return null;
    Project project = element.getProject();
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    return virtualFile == null || project == null ? null : findModuleForFile(virtualFile, project);
  }

  public static Module findModuleForFile(VirtualFile file, Project project) {
    return ProjectFileIndex.getInstance(project).getModuleForFile(file);
  }
}
