// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.ex;

/** The editor options of the application. */
public class EditorSettingsExternalizable {
  private static final EditorSettingsExternalizable ourInstance = new EditorSettingsExternalizable();

  private boolean myWheelFontChangeEnabled = true;

  public static EditorSettingsExternalizable getInstance() {
    return ourInstance;
  }

  public boolean isWheelFontChangeEnabled() {
    return myWheelFontChangeEnabled;
  }

  public void setWheelFontChangeEnabled(boolean enabled) {
    myWheelFontChangeEnabled = enabled;
  }
}
