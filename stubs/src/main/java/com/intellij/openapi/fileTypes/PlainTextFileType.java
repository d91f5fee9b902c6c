// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.icons.AllIcons;
import com.intellij.lang.StdLanguages;

import javax.swing.Icon;

public class PlainTextFileType extends LanguageFileType {
  public static final PlainTextFileType INSTANCE = new PlainTextFileType();

  private PlainTextFileType() {
    super(StdLanguages.TEXT);
  }

  @Override
  public String getName() {
    return "PLAIN_TEXT";
  }

  @Override
  public String getDescription() {
    return "Plain text";
  }

  @Override
  public String getDefaultExtension() {
    return "txt";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Text;
  }
}
