// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

/** The form of a settings object: reset from it, applied to it; its component is made once. */
public abstract class SettingsEditor<Settings> implements Disposable {
  private final List<SettingsEditorListener<Settings>> myListeners = new ArrayList<>();
  private JComponent myEditorComponent;
  private boolean myIsInUpdate;

  protected abstract void resetEditorFrom(Settings settings);

  protected abstract void applyEditorTo(Settings settings) throws ConfigurationException;

  protected abstract JComponent createEditor();

  protected void disposeEditor() {
  }

  public final JComponent getComponent() {
    if (myEditorComponent == null) myEditorComponent = createEditor();
    return myEditorComponent;
  }

  public final void resetFrom(Settings settings) {
    myIsInUpdate = true;
    try {
      resetEditorFrom(settings);
    }
    finally {
      myIsInUpdate = false;
    }
  }

  public final void applyTo(Settings settings) throws ConfigurationException {
    applyEditorTo(settings);
  }

  public final void addSettingsEditorListener(SettingsEditorListener<Settings> listener) {
    myListeners.add(listener);
  }

  public final void removeSettingsEditorListener(SettingsEditorListener<Settings> listener) {
    myListeners.remove(listener);
  }

  /** Tells the listeners that the form changed; changes made while resetting are not told. */
  protected final void fireEditorStateChanged() {
    if (myIsInUpdate) return;
    for (SettingsEditorListener<Settings> listener : new ArrayList<>(myListeners)) listener.stateChanged(this);
  }

  @Override
  public final void dispose() {
    disposeEditor();
    myEditorComponent = null;
  }

  public final boolean isDisposed() {
    return Disposer.isDisposed(this);
  }
}
