// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import host.SettingsDialog;

/** Opens the settings dialog. */
public class ShowSettingsUtilImpl {
  /** Shows every settings page of the application and the project, the one with the id selected. */
  public static void showSettingsDialog(Project project, String idToSelect, String filter) {
    SettingsDialog.show(project, idToSelect);
  }
}
