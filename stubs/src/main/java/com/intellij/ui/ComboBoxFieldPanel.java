// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.event.ActionListener;

/** A labelled, editable combo box; getText and setText are its selected (or typed) item. */
public class ComboBoxFieldPanel extends AbstractFieldPanel {
  private final JComboBox myComboBox;

  public ComboBoxFieldPanel() {
    this(new String[0], null, null, null, null);
  }

  @SuppressWarnings("unchecked")
  public ComboBoxFieldPanel(String[] items, String labelText, String viewerDialogTitle, ActionListener browseButtonActionListener,
                            Runnable documentListener) {
    super(new JComboBox(), labelText, viewerDialogTitle, browseButtonActionListener, documentListener);
    myComboBox = (JComboBox)getComponent();
    myComboBox.setEditable(true);
    for (String item : items) myComboBox.addItem(item);
    myComboBox.addActionListener(e -> {
      if (myChangeListener != null) myChangeListener.run();
    });
    createComponent();
  }

  public JComboBox getComboBox() {
    return myComboBox;
  }

  @Override
  public String getText() {
    Object item = myComboBox.isEditable() ? myComboBox.getEditor().getItem() : myComboBox.getSelectedItem();
    return item == null ? "" : item.toString();
  }

  @Override
  public void setText(String text) {
    myComboBox.setSelectedItem(text);
  }

  @SuppressWarnings("unchecked")
  public void setItems(String[] items) {
    myComboBox.removeAllItems();
    for (String item : items) myComboBox.addItem(item);
  }
}
