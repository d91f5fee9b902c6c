// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Helpers over UAST elements. */
public class UastUtils {
  private UastUtils() {
  }

  /**
   * The parameter of the called method that the argument is passed to (the last one for the extra
   * arguments of a varargs method); null when the call does not resolve.
   */
  @Nullable
  public static PsiParameter getParameterForArgument(@NotNull UCallExpression call, @NotNull UExpression argument) {
    PsiMethod method = call.resolve();
    if (method == null) return null;
    List<UExpression> arguments = call.getValueArguments();
    int index = arguments.indexOf(argument);
    PsiParameter[] parameters = method.getParameters();
    if (index < 0 || parameters.length == 0) return null;
    return index < parameters.length ? parameters[index] : parameters[parameters.length - 1];
  }
}
