// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import java.io.IOException;
import java.io.Reader;

/** Reads just enough of an XML text to know its root tag. */
public class NanoXmlUtil {
  private NanoXmlUtil() {
  }

  /**
   * Skips the XML declaration, processing instructions, comments and the DOCTYPE, and gives the
   * name of the first tag; text before it, or no tag at all, gives a header without a root tag.
   */
  public static XmlFileHeader parseHeader(Reader reader) {
    try {
      int c = skipSpace(reader, reader.read());
      while (c == '<') {
        int next = reader.read();
        if (next == '?') {
          skipPast(reader, "?>");
        }
        else if (next == '!') {
          int first = reader.read();
          skipPast(reader, first == '-' ? "-->" : ">");
        }
        else {
          StringBuilder name = new StringBuilder();
          while (next >= 0 && !Character.isWhitespace(next) && next != '>' && next != '/') {
            name.append((char)next);
            next = reader.read();
          }
          if (name.length() == 0) return new XmlFileHeader(null);
          String tag = name.toString();
          return new XmlFileHeader(tag.substring(tag.indexOf(':') + 1));
        }
        c = skipSpace(reader, reader.read());
      }
    }
    catch (IOException ignored) {
    }
    return new XmlFileHeader(null);
  }

  private static int skipSpace(Reader reader, int c) throws IOException {
    while (c >= 0 && (Character.isWhitespace(c) || c == '\uFEFF')) {
      c = reader.read();
    }
    return c;
  }

  private static void skipPast(Reader reader, String end) throws IOException {
    int matched = 0;
    int c;
    while (matched < end.length() && (c = reader.read()) >= 0) {
      matched = c == end.charAt(matched) ? matched + 1 : (c == end.charAt(0) ? 1 : 0);
    }
  }
}
