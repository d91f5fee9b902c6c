// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

/** Hears of changes of the project's trees. */
public interface PsiTreeChangeListener extends EventListener {
  void childAdded(@NotNull PsiTreeChangeEvent event);

  void childRemoved(@NotNull PsiTreeChangeEvent event);

  void childReplaced(@NotNull PsiTreeChangeEvent event);

  void childMoved(@NotNull PsiTreeChangeEvent event);

  /** Something under the event's parent changed (the whole file, when a file is read anew). */
  void childrenChanged(@NotNull PsiTreeChangeEvent event);
}
