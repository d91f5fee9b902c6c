// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.SimpleColoredText;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/** What the elements of a diagram are called and hold: titles, the items in a node, their names, types and icons. */
public interface DiagramElementManager<T> {
  @Nullable
  T findInDataContext(DataContext context);

  boolean isAcceptableAsNode(Object element);

  @Nullable
  String getElementTitle(T element);

  /** The name of a node's element or of an item in a node. */
  @Nullable
  SimpleColoredText getItemName(Object element, DiagramState presentation);

  /** The items shown in the node of the element. */
  Object[] getNodeItems(T parent);

  @Nullable
  SimpleColoredText getItemType(Object element);

  @Nullable
  Icon getItemIcon(Object element, DiagramState presentation);

  @Nullable
  String getNodeTooltip(T element);

  void setUmlProvider(DiagramProvider<T> provider);
}
