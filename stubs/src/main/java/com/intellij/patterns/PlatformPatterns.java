// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/** Where element and file patterns start. */
public class PlatformPatterns {
  @NotNull
  public static PsiElementPattern.Capture<PsiElement> psiElement() {
    return new PsiElementPattern.Capture<>(PsiElement.class);
  }

  @NotNull
  public static <T extends PsiElement> PsiElementPattern.Capture<T> psiElement(@NotNull Class<T> aClass) {
    return new PsiElementPattern.Capture<>(aClass);
  }

  @NotNull
  public static PsiFilePattern.Capture<PsiFile> psiFile() {
    return new PsiFilePattern.Capture<>(PsiFile.class);
  }

  @NotNull
  public static <T extends PsiFile> PsiFilePattern.Capture<T> psiFile(@NotNull Class<T> fileClass) {
    return new PsiFilePattern.Capture<>(fileClass);
  }
}
