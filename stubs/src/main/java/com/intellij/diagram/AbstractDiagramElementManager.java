// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;

/** An element manager with no items, types or icons unless overridden. */
public abstract class AbstractDiagramElementManager<T> implements DiagramElementManager<T> {
  public static final SimpleTextAttributes DEFAULT_TITLE_ATTR = SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES;
  public static final Object[] EMPTY_ARRAY = new Object[0];

  private DiagramProvider<T> myProvider;

  @Override
  public void setUmlProvider(DiagramProvider<T> provider) {
    myProvider = provider;
  }

  public DiagramProvider<T> getProvider() {
    return myProvider;
  }

  @Override
  public SimpleColoredText getItemName(Object element, DiagramState presentation) {
    return null;
  }

  @Override
  public Object[] getNodeItems(T parent) {
    return EMPTY_ARRAY;
  }

  @Override
  public SimpleColoredText getItemType(Object element) {
    return null;
  }

  @Override
  public Icon getItemIcon(Object element, DiagramState presentation) {
    return null;
  }
}
