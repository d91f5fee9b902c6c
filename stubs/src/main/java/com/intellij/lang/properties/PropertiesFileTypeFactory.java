// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

/** Registers the properties file type. */
public class PropertiesFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(FileTypeConsumer consumer) {
    consumer.consume(PropertiesFileType.INSTANCE, "properties");
  }
}
