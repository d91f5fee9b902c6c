// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import com.intellij.lang.Language;

/** The language of .properties files. */
public class PropertiesLanguage extends Language {
  public static final PropertiesLanguage INSTANCE = new PropertiesLanguage();

  private PropertiesLanguage() {
    super("Properties", "text/properties");
  }
}
