// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.diff;

import com.intellij.ide.diff.DiffElement;
import com.intellij.ide.diff.DirDiffModel;
import com.intellij.ide.diff.DirDiffSettings;
import com.intellij.openapi.diff.impl.DirDiffManagerImpl;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Compares two trees of elements and shows the comparison. */
public abstract class DirDiffManager {
  public static DirDiffManager getInstance(@NotNull Project project) {
    return new DirDiffManagerImpl(project);
  }

  public abstract boolean canShow(@NotNull DiffElement dir1, @NotNull DiffElement dir2);

  /** Shows the comparison in a window of its own. */
  public abstract void showDiff(@NotNull DiffElement dir1, @NotNull DiffElement dir2, DirDiffSettings settings, @Nullable Runnable onWindowClose);

  @NotNull
  public abstract DirDiffModel createDiffModel(@NotNull DiffElement dir1, @NotNull DiffElement dir2, @NotNull DirDiffSettings settings);
}
