// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.util.ui.EditableModel;

import javax.swing.AbstractListModel;
import java.util.*;

/** A list model over a list of items that a toolbar can edit. */
public class CollectionListModel<T> extends AbstractListModel<T> implements EditableModel {
  private final List<T> myItems;

  public CollectionListModel() {
    myItems = new ArrayList<>();
  }

  public CollectionListModel(Collection<? extends T> items) {
    myItems = new ArrayList<>(items);
  }

  @SafeVarargs
  public CollectionListModel(T... items) {
    myItems = new ArrayList<>(Arrays.asList(items));
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }

  public List<T> getItems() {
    return Collections.unmodifiableList(myItems);
  }

  public void add(T item) {
    myItems.add(item);
    fireIntervalAdded(this, myItems.size() - 1, myItems.size() - 1);
  }

  public void add(int index, T item) {
    myItems.add(index, item);
    fireIntervalAdded(this, index, index);
  }

  public void add(List<? extends T> items) {
    if (items.isEmpty()) return;
    int first = myItems.size();
    myItems.addAll(items);
    fireIntervalAdded(this, first, myItems.size() - 1);
  }

  public void setElementAt(T item, int index) {
    myItems.set(index, item);
    fireContentsChanged(this, index, index);
  }

  public T remove(int index) {
    T item = myItems.remove(index);
    fireIntervalRemoved(this, index, index);
    return item;
  }

  public void remove(T item) {
    int index = myItems.indexOf(item);
    if (index >= 0) remove(index);
  }

  public void removeAll() {
    int size = myItems.size();
    if (size == 0) return;
    myItems.clear();
    fireIntervalRemoved(this, 0, size - 1);
  }

  public void replaceAll(List<? extends T> items) {
    removeAll();
    add(items);
  }

  /** Tells the listeners that the item changed. */
  public void contentsChanged(T item) {
    int index = myItems.indexOf(item);
    if (index >= 0) fireContentsChanged(this, index, index);
  }

  public int getElementIndex(T item) {
    return myItems.indexOf(item);
  }

  public boolean contains(T item) {
    return myItems.contains(item);
  }

  public boolean isEmpty() {
    return myItems.isEmpty();
  }

  public List<T> toList() {
    return new ArrayList<>(myItems);
  }

  public void sort(Comparator<? super T> comparator) {
    myItems.sort(comparator);
    if (!myItems.isEmpty()) fireContentsChanged(this, 0, myItems.size() - 1);
  }

  @Override
  public void addRow() {
  }

  @Override
  public void removeRow(int index) {
    remove(index);
  }

  @Override
  public void exchangeRows(int oldIndex, int newIndex) {
    Collections.swap(myItems, oldIndex, newIndex);
    fireContentsChanged(this, Math.min(oldIndex, newIndex), Math.max(oldIndex, newIndex));
  }

  @Override
  public boolean canExchangeRows(int oldIndex, int newIndex) {
    return true;
  }
}
