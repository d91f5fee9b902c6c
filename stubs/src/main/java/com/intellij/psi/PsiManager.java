// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A project's trees: the file and directory elements of its virtual files, and their changes. */
public abstract class PsiManager {
  @NotNull
  public static PsiManager getInstance(@NotNull Project project) {
    return PsiManagerImpl.getInstanceImpl(project);
  }

  @NotNull
  public abstract Project getProject();

  /** The file's tree, or null for a directory, a binary file or a file no longer there. */
  @Nullable
  public abstract PsiFile findFile(@NotNull VirtualFile file);

  @Nullable
  public abstract PsiDirectory findDirectory(@NotNull VirtualFile file);

  public abstract boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2);

  public abstract void addPsiTreeChangeListener(@NotNull PsiTreeChangeListener listener, @NotNull Disposable parentDisposable);

  public abstract void removePsiTreeChangeListener(@NotNull PsiTreeChangeListener listener);

  /** Drops what resolving cached: cached values that depend on the trees are computed anew. */
  public abstract void dropResolveCaches();

  @NotNull
  public abstract PsiModificationTracker getModificationTracker();
}
