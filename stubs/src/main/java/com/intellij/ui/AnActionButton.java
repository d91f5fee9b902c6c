// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/** An action shown as a button of a {@link ToolbarDecorator}; it knows the component the toolbar decorates. */
public abstract class AnActionButton extends AnAction {
  private boolean myEnabled = true;
  private boolean myVisible = true;
  private ShortcutSet myShortcut;
  private JComponent myContextComponent;
  private JComponent myButtonComponent;
  private final List<AnActionButtonUpdater> myUpdaters = new ArrayList<>();

  public AnActionButton() {
  }

  public AnActionButton(String text) {
    super(text);
  }

  public AnActionButton(String text, Icon icon) {
    this(text, null, icon);
  }

  public AnActionButton(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  /** A button that runs the given action and takes its presentation and update. */
  public static AnActionButton fromAction(AnAction action) {
    AnActionButton button = new AnActionButtonWrapper(action);
    button.setShortcut(action.getShortcutSet());
    return button;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    myVisible = visible;
  }

  public ShortcutSet getShortcut() {
    return myShortcut;
  }

  public void setShortcut(ShortcutSet shortcut) {
    myShortcut = shortcut;
  }

  public JComponent getContextComponent() {
    return myContextComponent;
  }

  public void setContextComponent(JComponent contextComponent) {
    myContextComponent = contextComponent;
  }

  /** The Swing button that shows this action in its toolbar. */
  public void setButtonComponent(JComponent buttonComponent) {
    myButtonComponent = buttonComponent;
  }

  /** Just under the button (or under the decorated component when the button is not shown). */
  public RelativePoint getPreferredPopupPoint() {
    JComponent c = myButtonComponent != null && myButtonComponent.isShowing() ? myButtonComponent : myContextComponent;
    return new RelativePoint(c, new Point(0, c == null ? 0 : c.getHeight()));
  }

  public void addCustomUpdater(AnActionButtonUpdater updater) {
    myUpdaters.add(updater);
  }

  /** Updates the presentation from the enabled flag, the custom updaters and updateButton. */
  @Override
  public final void update(AnActionEvent e) {
    boolean enabled = myEnabled;
    for (AnActionButtonUpdater updater : myUpdaters) enabled &= updater.isEnabled(e);
    e.getPresentation().setEnabled(enabled);
    e.getPresentation().setVisible(myVisible);
    if (enabled) updateButton(e);
  }

  public void updateButton(AnActionEvent e) {
  }

  static class AnActionButtonWrapper extends AnActionButton {
    private final AnAction myAction;

    AnActionButtonWrapper(AnAction action) {
      super(action.getTemplatePresentation().getText(), action.getTemplatePresentation().getDescription(),
            action.getTemplatePresentation().getIcon());
      myAction = action;
    }

    @Override
    public void updateButton(AnActionEvent e) {
      myAction.update(e);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      myAction.actionPerformed(e);
    }

    public AnAction getDelegate() {
      return myAction;
    }
  }
}
