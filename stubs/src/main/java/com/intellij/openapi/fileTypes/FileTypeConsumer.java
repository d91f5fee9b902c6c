// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

/** Takes the file types that a FileTypeFactory makes, with their extensions. */
public interface FileTypeConsumer {
  String EXTENSION_DELIMITER = ";";

  /** Registers the type for its default extension. */
  void consume(FileType fileType);

  /** Registers the type for extensions separated by ';'. */
  void consume(FileType fileType, String extensions);
}
