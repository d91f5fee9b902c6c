// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** An annotation being made: by default over the element being annotated; {@link #create()} adds it. */
public interface AnnotationBuilder {
  @NotNull
  AnnotationBuilder range(@NotNull TextRange range);

  @NotNull
  AnnotationBuilder range(@NotNull PsiElement element);

  @NotNull
  AnnotationBuilder textAttributes(@NotNull TextAttributesKey key);

  void create();
}
