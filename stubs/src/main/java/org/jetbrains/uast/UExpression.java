// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiType;
import org.jetbrains.annotations.Nullable;

/** An expression of JVM code. */
public interface UExpression extends UElement {
  /** The expression's type, when it is known. */
  @Nullable
  PsiType getExpressionType();
}
