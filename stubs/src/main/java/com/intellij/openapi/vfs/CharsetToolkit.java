// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.*;

public class CharsetToolkit {
  public static final String UTF8 = "UTF-8";
  public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
  public static final Charset UTF_16LE_CHARSET = StandardCharsets.UTF_16LE;
  public static final Charset UTF_16BE_CHARSET = StandardCharsets.UTF_16BE;
  public static final Charset US_ASCII_CHARSET = StandardCharsets.US_ASCII;
  public static final byte[] UTF8_BOM = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
  public static final byte[] UTF16LE_BOM = {(byte)0xFF, (byte)0xFE};
  public static final byte[] UTF16BE_BOM = {(byte)0xFE, (byte)0xFF};

  public static Charset getDefaultSystemCharset() {
    return Charset.defaultCharset();
  }

  /** The charset of the file's first bytes: from a byte order mark, else UTF-8 when they decode as UTF-8, else the default. */
  public static Charset guessEncoding(File f, int bufferLength, Charset defaultCharset) throws IOException {
    byte[] buffer = new byte[bufferLength];
    int read;
    try (InputStream in = new FileInputStream(f)) {
      read = in.read(buffer);
    }
    if (read <= 0) return defaultCharset;
    return guessEncoding(buffer, read, defaultCharset);
  }

  public static Charset guessEncoding(byte[] bytes, int length, Charset defaultCharset) {
    if (startsWith(bytes, length, UTF8_BOM)) return UTF8_CHARSET;
    if (startsWith(bytes, length, UTF16LE_BOM)) return UTF_16LE_CHARSET;
    if (startsWith(bytes, length, UTF16BE_BOM)) return UTF_16BE_CHARSET;
    boolean ascii = true;
    for (int i = 0; i < length; i++) {
      if (bytes[i] < 0) {
        ascii = false;
        break;
      }
    }
    if (ascii) return defaultCharset;
    CharsetDecoder decoder = UTF8_CHARSET.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
    // the sample may end inside a character: drop up to three trailing bytes before checking
    for (int cut = 0; cut < 4 && cut < length; cut++) {
      try {
        decoder.reset().decode(ByteBuffer.wrap(bytes, 0, length - cut));
        return UTF8_CHARSET;
      }
      catch (CharacterCodingException ignored) {
      }
    }
    return defaultCharset;
  }

  private static boolean startsWith(byte[] bytes, int length, byte[] prefix) {
    if (length < prefix.length) return false;
    for (int i = 0; i < prefix.length; i++) {
      if (bytes[i] != prefix[i]) return false;
    }
    return true;
  }

  public static boolean hasUTF8Bom(byte[] bom) {
    return startsWith(bom, bom.length, UTF8_BOM);
  }

  public static Charset forName(String name) {
    try {
      return name == null ? null : Charset.forName(name);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }
}
