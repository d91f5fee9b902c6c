// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.util.containers.Convertor;

import javax.swing.JList;
import javax.swing.ListModel;

/** Speed search over the items of a list; an item's text is the converter's, else its toString. */
public class ListSpeedSearch extends SpeedSearchBase<JList> {
  private final Convertor<Object, String> myToStringConvertor;

  public ListSpeedSearch(JList list) {
    this(list, String::valueOf);
  }

  public ListSpeedSearch(JList list, Convertor<Object, String> toString) {
    super(list);
    myToStringConvertor = toString;
  }

  @Override
  protected Object[] getAllElements() {
    ListModel model = myComponent.getModel();
    Object[] elements = new Object[model.getSize()];
    for (int i = 0; i < elements.length; i++) elements[i] = model.getElementAt(i);
    return elements;
  }

  @Override
  protected int getSelectedIndex() {
    return Math.max(0, myComponent.getSelectedIndex());
  }

  @Override
  protected String getElementText(Object element) {
    return myToStringConvertor.convert(element);
  }

  @Override
  protected void selectElement(Object element, String selectedText) {
    myComponent.setSelectedValue(element, true);
  }
}
