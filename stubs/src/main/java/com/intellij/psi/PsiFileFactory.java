// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiFileFactoryImpl;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** Makes files from text, outside the project's files (each with an in-memory virtual file). */
public abstract class PsiFileFactory {
  public static PsiFileFactory getInstance(Project project) {
    return new PsiFileFactoryImpl(PsiManager.getInstance(project));
  }

  public abstract PsiFile createFileFromText(@NotNull @NonNls String name, @NotNull Language language, @NotNull CharSequence text);

  public abstract PsiFile createFileFromText(@NotNull @NonNls String name, @NotNull FileType fileType, @NotNull CharSequence text);
}
