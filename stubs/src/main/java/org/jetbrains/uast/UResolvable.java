// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** An element that refers to a declaration. */
public interface UResolvable {
  @Nullable
  PsiElement resolve();
}
