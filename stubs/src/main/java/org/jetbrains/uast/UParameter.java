// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;

/** A parameter of a method. */
public interface UParameter extends UElement {
  String getName();

  @NotNull
  PsiType getType();
}
