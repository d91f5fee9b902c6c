// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.navigation;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/** How an item shows in lists and trees: its text, where it is, its icon. */
public interface ItemPresentation {
  @Nullable
  String getPresentableText();

  @Nullable
  default String getLocationString() {
    return null;
  }

  @Nullable
  Icon getIcon(boolean unused);
}
