// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

import java.util.EventListener;

public interface SettingsEditorListener<Settings> extends EventListener {
  void stateChanged(SettingsEditor<Settings> editor);
}
