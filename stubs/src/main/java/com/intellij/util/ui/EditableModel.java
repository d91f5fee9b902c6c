// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

/** A table or list model whose rows a toolbar can add, remove and move. */
public interface EditableModel {
  void addRow();

  void removeRow(int index);

  void exchangeRows(int oldIndex, int newIndex);

  boolean canExchangeRows(int oldIndex, int newIndex);
}
