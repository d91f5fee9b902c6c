// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A combo box model over a list of items. */
public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  private final List<T> myItems;
  private Object mySelection;

  public CollectionComboBoxModel() {
    this(new ArrayList<>(), null);
  }

  public CollectionComboBoxModel(List<T> items) {
    this(items, items.isEmpty() ? null : items.get(0));
  }

  public CollectionComboBoxModel(List<T> items, T selection) {
    myItems = items;
    mySelection = selection;
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }

  @Override
  public void setSelectedItem(Object item) {
    // Each call notifies listeners, even when the item is already the selection; the platform
    // model skips the notification when the selection does not change.
    mySelection = item;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getSelectedItem() {
    return mySelection;
  }

  @SuppressWarnings("unchecked")
  public T getSelected() {
    return (T)mySelection;
  }

  public List<T> getItems() {
    return myItems;
  }

  public void add(T item) {
    myItems.add(item);
    fireIntervalAdded(this, myItems.size() - 1, myItems.size() - 1);
  }

  public void update() {
    fireContentsChanged(this, -1, -1);
  }

  public void replaceAll(Collection<? extends T> items) {
    myItems.clear();
    myItems.addAll(items);
    fireContentsChanged(this, -1, -1);
  }
}
