// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import com.intellij.lang.properties.psi.PropertiesFile;

/** Gets each properties file with its base name (the name without extension and locale suffix); false stops. */
public interface PropertiesFileProcessor {
  boolean process(String baseName, PropertiesFile propertiesFile);
}
