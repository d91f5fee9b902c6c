// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.fileTypes.StdFileTypes;

/** Creates the Java language with the host's Java file type, so Java files get their tree. */
public class JavaFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(FileTypeConsumer consumer) {
    // the language is created first: the file type finds its language by id
    JavaLanguage language = JavaLanguage.INSTANCE;
    consumer.consume(StdFileTypes.JAVA, "java");
  }
}
