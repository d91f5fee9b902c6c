// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** A call of a method or a constructor. */
public interface UCallExpression extends UExpression, UResolvable {
  @NotNull
  UastCallKind getKind();

  /** The called method's name; null for a constructor call. */
  @Nullable
  String getMethodName();

  @NotNull
  List<UExpression> getValueArguments();

  /** The called method or constructor. */
  @Nullable
  @Override
  PsiMethod resolve();
}
