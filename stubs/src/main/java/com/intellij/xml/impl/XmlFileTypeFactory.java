// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.fileTypes.StdFileTypes;

/** Creates the XML language with the host's file types, so XML files get their parser. */
public class XmlFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(FileTypeConsumer consumer) {
    // the language is created first: the file type finds its language by id
    XmlLanguage language = XmlLanguage.INSTANCE;
    consumer.consume(StdFileTypes.XML, "xml;xsd");
  }
}
