// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots.ui.configuration.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;

import javax.swing.Icon;
import javax.swing.JComponent;

/** An action shown in a toolbar as a button with its text beside its icon. */
public abstract class IconWithTextAction extends AnAction implements CustomComponentAction {
  protected IconWithTextAction() {
  }

  protected IconWithTextAction(String text) {
    super(text);
  }

  protected IconWithTextAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  public JComponent createCustomComponent(Presentation presentation) {
    return new ActionButton(this, presentation, ActionPlaces.UNKNOWN, null);
  }

  @Override
  public boolean displayTextInToolbar() {
    return true;
  }
}
