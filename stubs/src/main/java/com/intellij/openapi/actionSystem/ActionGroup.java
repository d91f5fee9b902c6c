// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** An action holding child actions; shown as a submenu/popup when it is a popup group, else inline. */
public abstract class ActionGroup extends AnAction {
  public static final ActionGroup EMPTY_GROUP = new ActionGroup() {
    @Override
    public AnAction[] getChildren(AnActionEvent e) {
      return EMPTY_ARRAY;
    }
  };

  private boolean myPopup;

  public ActionGroup() {
  }

  public ActionGroup(String shortName, boolean popup) {
    super(shortName);
    myPopup = popup;
  }

  public ActionGroup(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public abstract AnAction[] getChildren(AnActionEvent e);

  public boolean isPopup() {
    return myPopup;
  }

  public void setPopup(boolean popup) {
    myPopup = popup;
  }

  /** Whether choosing the group itself runs actionPerformed, rather than opening it. */
  public boolean canBePerformed(DataContext context) {
    return false;
  }

  public boolean hideIfNoVisibleChildren() {
    return false;
  }

  public boolean disableIfNoVisibleChildren() {
    return true;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
