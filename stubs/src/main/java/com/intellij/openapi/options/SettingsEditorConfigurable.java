// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

/** A settings page made of a {@link SettingsEditor} over a settings object; a change of the form marks it modified. */
public abstract class SettingsEditorConfigurable<Settings> extends BaseConfigurableWithChangeSupport {
  private SettingsEditor<Settings> myEditor;
  private final Settings mySettings;
  private final SettingsEditorListener<Settings> myListener;

  public SettingsEditorConfigurable(SettingsEditor<Settings> editor, Settings settings) {
    myEditor = editor;
    mySettings = settings;
    myListener = e -> setModified(true);
    myEditor.addSettingsEditorListener(myListener);
  }

  @Override
  public JComponent createComponent() {
    return myEditor.getComponent();
  }

  @Override
  public void apply() throws ConfigurationException {
    myEditor.applyTo(mySettings);
    setModified(false);
  }

  @Override
  public void reset() {
    myEditor.resetFrom(mySettings);
    setModified(false);
  }

  @Override
  public void disposeUIResources() {
    if (myEditor != null) {
      myEditor.removeSettingsEditorListener(myListener);
      Disposer.dispose(myEditor);
    }
  }

  @Override
  public String getHelpTopic() {
    return null;
  }

  public SettingsEditor<Settings> getEditor() {
    return myEditor;
  }

  public Settings getSettings() {
    return mySettings;
  }
}
