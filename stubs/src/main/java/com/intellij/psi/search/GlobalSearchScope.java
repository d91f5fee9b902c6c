// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The files of a project: those under its base directory (the .idea directory and hidden ones
 * left out), possibly restricted to some file types.
 */
public abstract class GlobalSearchScope extends SearchScope {
  @Nullable
  public abstract Project getProject();

  /** Walks the project's files that are in this scope. */
  public void processFiles(@NotNull Consumer<VirtualFile> consumer) {
    Project project = getProject();
    VirtualFile base = project == null ? null : project.getBaseDir();
    if (base != null) walk(base, consumer);
  }

  private void walk(VirtualFile file, Consumer<VirtualFile> consumer) {
    if (file.isDirectory()) {
      if (file.getName().startsWith(".") && file.getParent() != null) return;
      for (VirtualFile child : file.getChildren()) walk(child, consumer);
    }
    else if (contains(file)) {
      consumer.accept(file);
    }
  }

  @NotNull
  public static GlobalSearchScope allScope(@NotNull Project project) {
    return new ProjectScope(project);
  }

  @NotNull
  public static GlobalSearchScope getScopeRestrictedByFileTypes(@NotNull GlobalSearchScope scope, @NotNull FileType... fileTypes) {
    List<FileType> types = new ArrayList<>(Arrays.asList(fileTypes));
    return new GlobalSearchScope() {
      @Override
      public Project getProject() {
        return scope.getProject();
      }

      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return scope.contains(file) && types.contains(file.getFileType());
      }
    };
  }

  private static class ProjectScope extends GlobalSearchScope {
    private final Project myProject;

    ProjectScope(Project project) {
      myProject = project;
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      VirtualFile base = myProject.getBaseDir();
      for (VirtualFile f = file; f != null; f = f.getParent()) {
        if (f.equals(base)) return true;
      }
      return false;
    }
  }
}
