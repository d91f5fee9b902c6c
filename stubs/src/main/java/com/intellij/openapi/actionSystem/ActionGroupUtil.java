// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

public class ActionGroupUtil {
  /** True when no child of the group (looking into non-popup subgroups) is visible after its update. */
  public static boolean isGroupEmpty(ActionGroup actionGroup, AnActionEvent e) {
    for (AnAction action : actionGroup.getChildren(e)) {
      if (action instanceof Separator) continue;
      AnActionEvent event = new AnActionEvent(e.getInputEvent(), e.getDataContext(), e.getPlace(),
                                              action.getTemplatePresentation().clone(), e.getActionManager(), e.getModifiers());
      action.update(event);
      if (!event.getPresentation().isVisible()) continue;
      if (action instanceof ActionGroup && !((ActionGroup)action).isPopup()) {
        if (!isGroupEmpty((ActionGroup)action, event)) return false;
      }
      else {
        return false;
      }
    }
    return true;
  }
}
