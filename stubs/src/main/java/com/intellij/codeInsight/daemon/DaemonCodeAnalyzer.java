// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/** Highlights the project's open editors again and again as they change. */
public abstract class DaemonCodeAnalyzer {
  public static DaemonCodeAnalyzer getInstance(@NotNull Project project) {
    return project.getService(DaemonCodeAnalyzer.class);
  }

  /** Highlights every editor of the project anew. */
  public abstract void restart();

  /** Highlights the editors of the file anew. */
  public abstract void restart(@NotNull PsiFile file);

  public abstract void setHighlightingEnabled(@NotNull PsiFile file, boolean value);

  public abstract boolean isHighlightingAvailable(PsiFile file);
}
