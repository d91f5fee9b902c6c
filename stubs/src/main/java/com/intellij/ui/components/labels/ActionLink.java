// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components.labels;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import host.ActionManagerImpl;

import javax.swing.*;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A link-looking label that runs an action when clicked. */
public class ActionLink extends JLabel {
  private final AnAction myAction;

  public ActionLink(String text, AnAction action) {
    this(text, null, action);
  }

  public ActionLink(String text, Icon icon, AnAction action) {
    super(text, icon, SwingConstants.LEFT);
    myAction = action;
    setForeground(new java.awt.Color(0x2675bf));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && contains(e.getPoint())) doClick(e);
      }
    });
  }

  public AnAction getAction() {
    return myAction;
  }

  /** Runs the action in the context of this link. */
  public void doClick(java.awt.event.InputEvent e) {
    ActionManagerImpl.performFromComponent(myAction, this, ActionPlaces.UNKNOWN, e);
  }
}
