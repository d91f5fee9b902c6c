// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;

import java.awt.Component;

/** Opens one settings page in a dialog of its own, with OK, Cancel and Apply. */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return ourInstance;
  }

  /** Returns whether the dialog was closed with OK (the page then applied). */
  public boolean editConfigurable(Project project, Configurable configurable) {
    SingleConfigurableEditor editor = new SingleConfigurableEditor(project, configurable);
    editor.show();
    return editor.isOK();
  }

  public boolean editConfigurable(Component parent, Configurable configurable) {
    SingleConfigurableEditor editor = new SingleConfigurableEditor(parent, configurable);
    editor.show();
    return editor.isOK();
  }
}
