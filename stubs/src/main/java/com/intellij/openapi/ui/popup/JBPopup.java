// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;

/** A lightweight window over other components; cancelling or choosing closes it. */
public interface JBPopup extends Disposable {
  void show(RelativePoint point);

  void show(Component owner);

  void showUnderneathOf(Component component);

  void showInBestPositionFor(DataContext dataContext);

  void showInBestPositionFor(Editor editor);

  void showInCenterOf(Component component);

  void showInFocusCenter();

  void cancel();

  void closeOk(InputEvent e);

  boolean canClose();

  boolean isVisible();

  boolean isDisposed();

  JComponent getContent();

  void addListener(JBPopupListener listener);

  void removeListener(JBPopupListener listener);

  void setAdText(String text);

  void setAdText(String text, int alignment);

  void setSize(Dimension size);

  /** Fits the popup's window to its content: its width, its height, or both. */
  void pack(boolean width, boolean height);

  Dimension getSize();

  void setRequestFocus(boolean requestFocus);
}
