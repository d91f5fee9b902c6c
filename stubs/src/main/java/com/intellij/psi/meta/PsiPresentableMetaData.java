// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.meta;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/** Meta data that shows with a type name and an icon. */
public interface PsiPresentableMetaData extends PsiMetaData {
  String getTypeName();

  @Nullable
  Icon getIcon();
}
