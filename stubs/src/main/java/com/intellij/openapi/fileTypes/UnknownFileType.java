// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.icons.AllIcons;

import javax.swing.Icon;

/** The type of a file whose name no registered type claims. */
public class UnknownFileType implements FileType {
  public static final FileType INSTANCE = new UnknownFileType();

  private UnknownFileType() {
  }

  @Override
  public String getName() {
    return "UNKNOWN";
  }

  @Override
  public String getDescription() {
    return "Unknown";
  }

  @Override
  public String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Unknown;
  }

  @Override
  public boolean isBinary() {
    return true;
  }
}
