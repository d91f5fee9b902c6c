// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

/** An action just added to a group, for the calls that follow the add. */
public class ActionInGroup {
  private final DefaultActionGroup myGroup;
  private final AnAction myAction;

  ActionInGroup(DefaultActionGroup group, AnAction action) {
    myGroup = group;
    myAction = action;
  }

  public ActionInGroup setAsSecondary(boolean isSecondary) {
    myGroup.setAsPrimary(myAction, !isSecondary);
    return this;
  }

  public DefaultActionGroup getGroup() {
    return myGroup;
  }
}
