// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;

import javax.lang.model.type.TypeMirror;

/** A Java type as the compiler names it; equal when the full names are equal. */
public class JavaPsiType extends PsiType {
  private final String myCanonicalText;

  public JavaPsiType(@NotNull TypeMirror type) {
    this(type.toString());
  }

  public JavaPsiType(@NotNull String canonicalText) {
    myCanonicalText = canonicalText;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myCanonicalText;
  }

  /** The text with the package names left out: java.util.List&lt;java.lang.String&gt; gives List&lt;String&gt;. */
  @NotNull
  @Override
  public String getPresentableText() {
    return myCanonicalText.replaceAll("\\b(?:[a-z_$][\\w$]*\\.)+(?=[A-Za-z_$])", "");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaPsiType && myCanonicalText.equals(((JavaPsiType)o).myCanonicalText);
  }

  @Override
  public int hashCode() {
    return myCanonicalText.hashCode();
  }
}
