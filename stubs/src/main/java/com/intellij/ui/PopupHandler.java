// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Opens a popup on the platform's popup trigger. */
public abstract class PopupHandler extends MouseAdapter {
  public abstract void invokePopup(Component comp, int x, int y);

  @Override
  public void mouseClicked(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    handle(e);
  }

  private void handle(MouseEvent e) {
    if (e.isPopupTrigger() && !e.isConsumed()) {
      invokePopup(e.getComponent(), e.getX(), e.getY());
      e.consume();
    }
  }

  /** Shows the group as a popup menu over the component, in the component's data context. */
  public static MouseAdapter installPopupHandler(JComponent component, ActionGroup group, String place, ActionManager actionManager) {
    PopupHandler handler = new PopupHandler() {
      @Override
      public void invokePopup(Component comp, int x, int y) {
        ActionPopupMenu popupMenu = actionManager.createActionPopupMenu(place, group);
        popupMenu.setTargetComponent(component);
        popupMenu.getComponent().show(comp, x, y);
      }
    };
    component.addMouseListener(handler);
    return handler;
  }

  public static MouseAdapter installUnknownPopupHandler(JComponent component, ActionGroup group, ActionManager actionManager) {
    return installPopupHandler(component, group, "unknown", actionManager);
  }
}
