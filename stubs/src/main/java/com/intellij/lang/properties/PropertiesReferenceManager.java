// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

/** Finds the properties files of a project: every .properties file under its content roots. */
public class PropertiesReferenceManager {
  private final Project myProject;

  private PropertiesReferenceManager(Project project) {
    myProject = project;
  }

  public static PropertiesReferenceManager getInstance(@NotNull Project project) {
    return new PropertiesReferenceManager(project);
  }

  /** Gives each properties file to the processor until it returns false; false then. */
  public boolean processAllPropertiesFiles(@NotNull PropertiesFileProcessor processor) {
    for (VirtualFile root : ProjectRootManager.getInstance(myProject).getContentRoots()) {
      if (!process(root, processor)) return false;
    }
    return true;
  }

  private boolean process(VirtualFile file, PropertiesFileProcessor processor) {
    if (file.isDirectory()) {
      // folders such as .idea or .git hold no project content
      if (file.getName().startsWith(".")) return true;
      for (VirtualFile child : file.getChildren()) {
        if (!process(child, processor)) return false;
      }
      return true;
    }
    if (file.getFileType() != PropertiesFileType.INSTANCE) return true;
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    if (!(psiFile instanceof PropertiesFile)) return true;
    return processor.process(getBaseName(file), (PropertiesFile)psiFile);
  }

  /** The name without extension and locale suffix: messages_en_US.properties gives messages. */
  @NotNull
  public static String getBaseName(@NotNull VirtualFile file) {
    return file.getNameWithoutExtension().replaceFirst("_[a-z]{2,3}(_[A-Z]{2}(_\\w+)?)?$", "");
  }
}
