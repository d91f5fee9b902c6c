// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

/** Gives an element's icon (the iconProvider extension point); null leaves it to others. */
public abstract class IconProvider {
  public abstract Icon getIcon(PsiElement element, int flags);
}
