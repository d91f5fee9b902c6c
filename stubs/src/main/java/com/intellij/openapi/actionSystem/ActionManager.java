// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;

import java.util.List;

/** The registry of actions by id, read from the descriptors' actions, and the factory of toolbars and popup menus. */
public abstract class ActionManager {
  public static ActionManager getInstance() {
    return ApplicationManager.getApplication().getService(ActionManager.class);
  }

  public abstract AnAction getAction(String actionId);

  public abstract AnAction getActionOrStub(String actionId);

  public abstract String getId(AnAction action);

  public abstract void registerAction(String actionId, AnAction action);

  public abstract void unregisterAction(String actionId);

  public abstract List<String> getActionIds(String idPrefix);

  public abstract boolean isGroup(String actionId);

  public abstract ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal);

  public abstract ActionPopupMenu createActionPopupMenu(String place, ActionGroup group);

  public abstract void addAnActionListener(AnActionListener listener);

  public abstract void addAnActionListener(AnActionListener listener, Disposable parentDisposable);

  public abstract void removeAnActionListener(AnActionListener listener);
}
