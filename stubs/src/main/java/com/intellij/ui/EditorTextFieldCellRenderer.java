// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.util.Disposer;

import javax.swing.*;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

/** Renders a table cell in a one-line viewer editor, so that the text gets the editor's highlighting. */
public abstract class EditorTextFieldCellRenderer implements TableCellRenderer, Disposable {
  private EditorEx myEditor;

  protected EditorTextFieldCellRenderer(Disposable parent) {
    if (parent != null) Disposer.register(parent, this);
  }

  protected abstract String getText(JTable table, Object value, int row, int column);

  protected void customizeEditor(EditorEx editor, Object value, boolean selected, int row, int column) {
  }

  protected EditorColorsScheme getColorScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  private EditorEx getEditor() {
    if (myEditor == null) {
      Document document = EditorFactory.getInstance().createDocument("");
      myEditor = (EditorEx)EditorFactory.getInstance().createViewer(document);
      myEditor.setOneLineMode(true);
      myEditor.setRendererMode(true);
    }
    return myEditor;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
    EditorEx editor = getEditor();
    String text = getText(table, value, row, column);
    ApplicationManager.getApplication().runWriteAction(() -> editor.getDocument().setText(text == null ? "" : text));
    editor.getMarkupModel().removeAllHighlighters();
    editor.setColorsScheme(getColorScheme());
    editor.setBackgroundColor(selected ? table.getSelectionBackground() : table.getBackground());
    editor.getContentComponent().setForeground(selected ? table.getSelectionForeground() : table.getForeground());
    editor.getContentComponent().setFont(table.getFont());
    customizeEditor(editor, value, selected, row, column);
    return editor.getComponent();
  }

  @Override
  public void dispose() {
    if (myEditor != null) {
      EditorFactory.getInstance().releaseEditor(myEditor);
      myEditor = null;
    }
  }
}
