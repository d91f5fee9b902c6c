// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.presentation;

import javax.swing.Icon;

/** How objects of a class are shown; null means "the default". */
public class PresentationProvider<T> {
  public String getName(T t) {
    return null;
  }

  public Icon getIcon(T t) {
    return null;
  }

  public String getTypeName(T t) {
    return null;
  }
}
