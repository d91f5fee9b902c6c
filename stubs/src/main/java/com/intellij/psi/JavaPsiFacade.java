// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds Java classes. This host reads no Java sources or class files into trees, so it finds
 * none: Java support is a whole language engine, outside the stand-in.
 */
public class JavaPsiFacade {
  private static final JavaPsiFacade ourInstance = new JavaPsiFacade();

  @NotNull
  public static JavaPsiFacade getInstance(@NotNull Project project) {
    return ourInstance;
  }

  @Nullable
  public PsiClass findClass(@NotNull String qualifiedName, @NotNull GlobalSearchScope scope) {
    return null;
  }
}
