// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util;

import com.intellij.psi.PsiClass;

/** A dialog in which the user chooses a class. */
public interface TreeClassChooser {
  void showDialog();

  PsiClass getSelected();

  void select(PsiClass aClass);
}
