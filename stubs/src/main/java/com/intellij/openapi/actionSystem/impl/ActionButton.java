// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import host.ActionManagerImpl;

import javax.swing.*;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeListener;

/** A toolbar button for one action: shows its icon (or its text), follows its presentation, runs it on click. */
public class ActionButton extends JToggleButton {
  private final AnAction myAction;
  private final Presentation myPresentation;
  private final String myPlace;
  private final PropertyChangeListener myListener = e -> sync();

  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    myAction = action;
    myPresentation = presentation;
    myPlace = place;
    setFocusable(false);
    setMargin(new Insets(1, 2, 1, 2));
    if (minimumSize != null) setMinimumSize(minimumSize);
    addActionListener(e -> {
      if (myAction instanceof ActionGroup && ((ActionGroup)myAction).isPopup() &&
          !((ActionGroup)myAction).canBePerformed(ActionManagerImpl.getDataContextFor(this))) {
        ActionManagerImpl.createPopupMenu(myPlace, (ActionGroup)myAction, this).show(this, 0, getHeight());
      }
      else {
        ActionManagerImpl.performFromComponent(myAction, myPresentation, this, myPlace, null);
      }
      sync();
    });
    sync();
  }

  public AnAction getAnAction() {
    return myAction;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public String getPlace() {
    return myPlace;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    myPresentation.addPropertyChangeListener(myListener);
    sync();
  }

  @Override
  public void removeNotify() {
    myPresentation.removePropertyChangeListener(myListener);
    super.removeNotify();
  }

  private void sync() {
    Icon icon = myPresentation.isEnabled() || myPresentation.getDisabledIcon() == null ? myPresentation.getIcon() : myPresentation.getDisabledIcon();
    boolean noIcon = icon == null || icon.getIconWidth() <= 1;
    boolean showText = myAction.displayTextInToolbar() || noIcon;
    setIcon(noIcon ? null : icon);
    Icon hovered = myPresentation.getHoveredIcon();
    setRolloverIcon(noIcon || hovered == null ? null : hovered);
    String text = myPresentation.getTextWithoutMnemonic();
    // Text shows when the action asks for it or has no icon, with "?" for empty text; the
    // platform's ActionButton paints only the icon and leaves text to ActionButtonWithText.
    setText(showText ? (text == null || text.isEmpty() ? "?" : text) : null);
    String tooltip = text == null ? myPresentation.getDescription() : text;
    if (!(myAction instanceof CustomComponentAction)) setToolTipText(tooltip);
    setEnabled(myPresentation.isEnabled());
    setVisible(myPresentation.isVisible());
    setSelected(Boolean.TRUE.equals(myPresentation.getClientProperty(Toggleable.SELECTED_PROPERTY)));
  }
}
