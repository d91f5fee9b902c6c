// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.Nullable;

public class JavaExecutionUtil {
  /** The binary name of a class: nested classes joined with $ (a.b.Outer$Inner). */
  @Nullable
  public static String getRuntimeQualifiedName(@Nullable PsiClass aClass) {
    if (aClass == null) return null;
    PsiClass outer = aClass.getContainingClass();
    if (outer != null) {
      String outerName = getRuntimeQualifiedName(outer);
      return outerName == null ? null : outerName + "$" + aClass.getName();
    }
    return aClass.getQualifiedName();
  }
}
