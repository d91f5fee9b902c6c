// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** An element of the language-independent view of JVM code; it knows the element of the source it stands for. */
public interface UElement {
  @Nullable
  PsiElement getSourcePsi();
}
