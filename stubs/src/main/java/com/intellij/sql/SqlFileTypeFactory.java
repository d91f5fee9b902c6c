// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.sql.dialects.SqlLanguageDialect;

/**
 * Registers the SQL file type; the SQL dialects are created with it, so they are found by id.
 */
public class SqlFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(FileTypeConsumer consumer) {
    SqlLanguageDialect.getDialects();
    consumer.consume(SqlFileType.INSTANCE, "sql");
  }
}
