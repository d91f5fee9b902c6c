// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import javax.swing.JComponent;

/** An action that does nothing and is never enabled: it holds a registered id's text and shortcuts. */
public final class EmptyAction extends AnAction {
  public EmptyAction() {
  }

  public EmptyAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(false);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  /** Gives the action the shortcuts of the registered action with that id, bound on the component. */
  public static void setupAction(AnAction action, String id, JComponent component) {
    AnAction registered = ActionManager.getInstance().getAction(id);
    if (registered == null) return;
    action.getTemplatePresentation().setText(registered.getTemplatePresentation().getText());
    action.registerCustomShortcutSet(registered.getShortcutSet(), component);
  }

  /** A copy of the action that does the same, but whose shortcuts can be changed apart from it. */
  public static AnAction wrap(AnAction action) {
    return action instanceof ActionGroup ? new DelegatingActionGroup((ActionGroup)action) : new DelegatingAction(action);
  }

  private static class DelegatingAction extends AnAction {
    private final AnAction myDelegate;

    DelegatingAction(AnAction delegate) {
      myDelegate = delegate;
      copyFrom(delegate);
    }

    @Override
    public void update(AnActionEvent e) {
      myDelegate.update(e);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      myDelegate.actionPerformed(e);
    }

    @Override
    public boolean isDumbAware() {
      return myDelegate.isDumbAware();
    }
  }

  private static class DelegatingActionGroup extends ActionGroup {
    private final ActionGroup myDelegate;

    DelegatingActionGroup(ActionGroup delegate) {
      myDelegate = delegate;
      copyFrom(delegate);
      setPopup(delegate.isPopup());
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
      return myDelegate.getChildren(e);
    }

    @Override
    public void update(AnActionEvent e) {
      myDelegate.update(e);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      myDelegate.actionPerformed(e);
    }
  }
}
