// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.highlighter;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

/** Jar and zip files. */
public class ArchiveFileType implements FileType {
  public static final ArchiveFileType INSTANCE = new ArchiveFileType();

  @Override
  public String getName() {
    return "ARCHIVE";
  }

  @Override
  public String getDescription() {
    return "Archive";
  }

  @Override
  public String getDefaultExtension() {
    return "zip";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Archive;
  }

  @Override
  public boolean isBinary() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }
}
