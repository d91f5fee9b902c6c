// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;
import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  boolean isSelectable(T value);

  Icon getIconFor(T value);

  String getTextFor(T value);

  ListSeparator getSeparatorAbove(T value);

  int getDefaultOptionIndex();
}
