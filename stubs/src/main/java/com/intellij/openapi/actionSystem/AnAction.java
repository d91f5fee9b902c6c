// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import host.ActionManagerImpl;

import javax.swing.*;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/** An action: a template presentation, shortcuts, update() and actionPerformed(). */
public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
  private static final String SHORTCUT_KEYS = "AnAction.shortcutKeys";

  private final Presentation myTemplatePresentation = new Presentation();
  private ShortcutSet myShortcutSet = CustomShortcutSet.EMPTY;
  private boolean myEnabledInModalContext;
  private boolean myInInjectedContext;

  public AnAction() {
  }

  public AnAction(Icon icon) {
    this(null, null, icon);
  }

  public AnAction(String text) {
    this(text, null, null);
  }

  public AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public void update(AnActionEvent e) {
  }

  public void beforeActionPerformedUpdate(AnActionEvent e) {
    update(e);
  }

  public abstract void actionPerformed(AnActionEvent e);

  public final ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public final void setShortcutSet(ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet == null ? CustomShortcutSet.EMPTY : shortcutSet;
  }

  public final void copyShortcutFrom(AnAction sourceAction) {
    setShortcutSet(sourceAction.getShortcutSet());
  }

  public final void copyFrom(AnAction sourceAction) {
    myTemplatePresentation.copyFrom(sourceAction.getTemplatePresentation());
    copyShortcutFrom(sourceAction);
  }

  /** Sets the shortcuts and binds them on the component, so that pressing one there runs this action. */
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
    setShortcutSet(shortcutSet);
    if (component == null) return;
    List<KeyStroke> keys = keyStrokes(component);
    for (Shortcut shortcut : shortcutSet.getShortcuts()) {
      if (!(shortcut instanceof KeyboardShortcut)) continue;
      // Only the first keystroke of each keyboard shortcut is bound here, so a two-keystroke
      // shortcut fires on its first key alone; IntelliJ's key dispatcher waits for both
      // keystrokes.
      KeyStroke stroke = ((KeyboardShortcut)shortcut).getFirstKeyStroke();
      Object key = new Object();
      component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
      component.getActionMap().put(key, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent event) {
          ActionManagerImpl.performFromComponent(AnAction.this, component, ActionPlaces.KEYBOARD_SHORTCUT, null);
        }
      });
      keys.add(stroke);
    }
  }

  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, Disposable parentDisposable) {
    registerCustomShortcutSet(shortcutSet, component);
    if (parentDisposable != null && component != null) Disposer.register(parentDisposable, () -> unregisterCustomShortcutSet(component));
  }

  public final void registerCustomShortcutSet(int keyCode, int modifiers, JComponent component) {
    registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(keyCode, modifiers)), component);
  }

  public final void unregisterCustomShortcutSet(JComponent component) {
    if (component == null) return;
    for (KeyStroke stroke : keyStrokes(component)) {
      Object key = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke);
      component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(stroke);
      if (key != null) component.getActionMap().remove(key);
    }
    keyStrokes(component).clear();
  }

  /** The keystrokes this action bound on the component. */
  @SuppressWarnings("unchecked")
  private List<KeyStroke> keyStrokes(JComponent component) {
    Object property = component.getClientProperty(this);
    if (property == null) {
      property = new ArrayList<KeyStroke>();
      component.putClientProperty(this, property);
    }
    return (List<KeyStroke>)property;
  }

  public static Project getEventProject(AnActionEvent e) {
    return e == null ? null : e.getData(CommonDataKeys.PROJECT);
  }

  public boolean isDumbAware() {
    return this instanceof DumbAware;
  }

  public boolean isEnabledInModalContext() {
    return myEnabledInModalContext;
  }

  protected final void setEnabledInModalContext(boolean enabledInModalContext) {
    myEnabledInModalContext = enabledInModalContext;
  }

  public boolean isInInjectedContext() {
    return myInInjectedContext;
  }

  public void setInjectedContext(boolean worksInInjected) {
    myInInjectedContext = worksInInjected;
  }

  public boolean displayTextInToolbar() {
    return false;
  }

  @Override
  public String toString() {
    return String.valueOf(myTemplatePresentation.getText());
  }
}
