// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/** Files of key = value lines (.properties). */
public class PropertiesFileType extends LanguageFileType {
  public static final PropertiesFileType INSTANCE = new PropertiesFileType();

  private PropertiesFileType() {
    super(PropertiesLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "Properties";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Properties files";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "properties";
  }

  @Override
  public Icon getIcon() {
    return null;
  }
}
