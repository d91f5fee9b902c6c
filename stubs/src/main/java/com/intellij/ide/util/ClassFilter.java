// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util;

import com.intellij.psi.PsiClass;

/** Which classes a class chooser offers. */
public interface ClassFilter {
  ClassFilter ALL = aClass -> true;

  boolean isAccepted(PsiClass aClass);
}
