/*
 * Registers one file type with the IDE: a new DataSourceStorageFileType bound to the "ids"
 * extension and handed to the consumer when file types are created.
 */
package com.intellij.persistence.database;

import com.intellij.j2ee.openapi.impl.DataSourceStorageFileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class DbFileTypeFactoryBase extends FileTypeFactory {
  public void createFileTypes(@NotNull final FileTypeConsumer consumer) {
    consumer.consume(new DataSourceStorageFileType(), "ids");
  }
}
