// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.*;
import host.ActionManagerImpl;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** A toggle action that shows as a check box in a toolbar. */
public abstract class CheckboxAction extends ToggleAction implements CustomComponentAction {
  protected CheckboxAction() {
  }

  protected CheckboxAction(String text) {
    super(text);
  }

  protected CheckboxAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  public JComponent createCustomComponent(Presentation presentation) {
    JCheckBox checkBox = new JCheckBox(presentation.getText());
    checkBox.setOpaque(false);
    checkBox.setToolTipText(presentation.getDescription());
    updateCheckBox(checkBox, presentation);
    presentation.addPropertyChangeListener(e -> updateCheckBox(checkBox, presentation));
    checkBox.addActionListener(e -> {
      ActionManagerImpl.performFromComponent(this, checkBox, ActionPlaces.UNKNOWN, null);
      updateCheckBox(checkBox, presentation);
    });
    return checkBox;
  }

  private static void updateCheckBox(JCheckBox checkBox, Presentation presentation) {
    checkBox.setText(presentation.getText());
    checkBox.setEnabled(presentation.isEnabled());
    checkBox.setVisible(presentation.isVisible());
    checkBox.setSelected(Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_PROPERTY)));
  }
}
