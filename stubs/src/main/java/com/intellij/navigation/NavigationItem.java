// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.Nullable;

/** A named item that Go to Symbol can list and open. */
public interface NavigationItem extends Navigatable {
  NavigationItem[] EMPTY_NAVIGATION_ITEM_ARRAY = new NavigationItem[0];

  @Nullable
  String getName();

  @Nullable
  ItemPresentation getPresentation();
}
