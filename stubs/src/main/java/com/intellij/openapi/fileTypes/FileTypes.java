// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.ArchiveFileType;

public class FileTypes {
  public static final FileType ARCHIVE = ArchiveFileType.INSTANCE;
  public static final FileType UNKNOWN = UnknownFileType.INSTANCE;
  public static final LanguageFileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
}
