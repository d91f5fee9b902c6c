// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads and writes XML with JDOM. */
public class JDOMUtil {
  private static SAXBuilder builder() {
    SAXBuilder builder = new SAXBuilder();
    builder.setValidation(false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder;
  }

  public static Document loadDocument(URL url) throws JDOMException, IOException {
    try (InputStream in = url.openStream()) {
      return loadDocument(in);
    }
  }

  public static Document loadDocument(File file) throws JDOMException, IOException {
    try (InputStream in = new FileInputStream(file)) {
      return loadDocument(in);
    }
  }

  public static Document loadDocument(InputStream stream) throws JDOMException, IOException {
    return builder().build(stream);
  }

  public static Document loadDocument(CharSequence text) throws JDOMException, IOException {
    return builder().build(new StringReader(text.toString()));
  }

  public static Element load(File file) throws JDOMException, IOException {
    return loadDocument(file).getRootElement();
  }

  public static Element load(InputStream stream) throws JDOMException, IOException {
    return loadDocument(stream).getRootElement();
  }

  public static Element load(CharSequence text) throws JDOMException, IOException {
    return loadDocument(text).getRootElement();
  }

  private static XMLOutputter outputter(String lineSeparator) {
    Format format = Format.getPrettyFormat();
    format.setIndent("  ");
    format.setLineSeparator(lineSeparator);
    format.setEncoding("UTF-8");
    return new XMLOutputter(format);
  }

  public static void writeDocument(Document document, File file, String lineSeparator) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      writeDocument(document, out, lineSeparator);
    }
  }

  public static void writeDocument(Document document, OutputStream stream, String lineSeparator) throws IOException {
    Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
    outputter(lineSeparator).output(document, writer);
    writer.flush();
  }

  public static String writeDocument(Document document, String lineSeparator) {
    StringWriter writer = new StringWriter();
    try {
      outputter(lineSeparator).output(document, writer);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return writer.toString();
  }

  public static void writeElement(Element element, Writer writer, String lineSeparator) throws IOException {
    outputter(lineSeparator).output(element, writer);
  }

  public static String writeElement(Element element, String lineSeparator) {
    StringWriter writer = new StringWriter();
    try {
      writeElement(element, writer, lineSeparator);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return writer.toString();
  }

  public static String writeElement(Element element) {
    return writeElement(element, "\n");
  }

  public static boolean areElementsEqual(Element e1, Element e2) {
    if (e1 == null || e2 == null) return e1 == e2;
    return writeElement(e1).equals(writeElement(e2));
  }

  /** Drops the characters that XML cannot hold. */
  public static String legalizeText(String str) {
    if (str == null) return null;
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      boolean legal = c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD || Character.isSurrogate(c);
      sb.append(legal ? c : '?');
    }
    return sb.toString();
  }
}
