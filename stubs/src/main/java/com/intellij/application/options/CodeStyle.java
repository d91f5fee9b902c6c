// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/** The code style settings in force: one set, shared by every project and file. */
public class CodeStyle {
  private static final CodeStyleSettings ourSettings = new CodeStyleSettings();

  public static CodeStyleSettings getSettings(PsiFile file) {
    return ourSettings;
  }

  public static CodeStyleSettings getSettings(Project project) {
    return ourSettings;
  }

  public static CodeStyleSettings getDefaultSettings() {
    return ourSettings;
  }
}
