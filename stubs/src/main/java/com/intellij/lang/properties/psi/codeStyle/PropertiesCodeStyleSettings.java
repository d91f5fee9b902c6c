// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.psi.codeStyle;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

/** How properties are written: the character put between key and value. */
public class PropertiesCodeStyleSettings {
  private static final PropertiesCodeStyleSettings ourDefault = new PropertiesCodeStyleSettings();

  public char KEY_VALUE_DELIMITER = '=';

  /** The settings of the project's code style (this host keeps one for all projects). */
  public static PropertiesCodeStyleSettings getInstance(@Nullable Project project) {
    return ourDefault;
  }

  public char getDelimiter() {
    return KEY_VALUE_DELIMITER;
  }
}
