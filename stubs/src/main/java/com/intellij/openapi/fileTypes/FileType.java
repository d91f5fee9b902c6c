// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

public interface FileType {
  FileType[] EMPTY_ARRAY = new FileType[0];

  String getName();

  String getDescription();

  /** The usual extension, without the dot. */
  String getDefaultExtension();

  Icon getIcon();

  boolean isBinary();

  default boolean isReadOnly() {
    return false;
  }

  /** The charset this type gives a file, or null to use the default. */
  default String getCharset(VirtualFile file, byte[] content) {
    return null;
  }
}
