/*
 * Presents a file's text as a read-only java.sql.Clob that can be serialized into the driver
 * process as a parameter value. Only the file and the charset name are serialized. The text is
 * decoded on the first read, in whichever process reads it, and then cached, and every length and
 * substring call works on that cached text. The writing and searching methods throw
 * SQLFeatureNotSupportedException.
 */
package com.intellij.persistence.jdbc.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only CLOB whose content is the text of a file in a charset (the default charset when none
 * is given); it is handed to the driver process as a parameter value and read there.
 */
public class FileClob implements Clob, Serializable {
  private final File myFile;
  private final String myCharset;
  /**
   * Transient, so the decoded text is never sent with the object; it is null until getText runs
   * and again after free.
   */
  private transient String myText;

  public FileClob(@NotNull File file, @NotNull String charset) {
    myFile = file;
    myCharset = charset;
  }

  private String getText() throws SQLException {
    if (myText == null) {
      try {
        // An empty charset name means the platform default. An unknown or malformed name throws an
        // IllegalArgumentException subclass, which the catch below turns into SQLException.
        Charset charset = myCharset.isEmpty() ? Charset.defaultCharset() : Charset.forName(myCharset);
        myText = new String(Files.readAllBytes(myFile.toPath()), charset);
      }
      catch (IOException | IllegalArgumentException e) {
        throw new SQLException(e.toString(), e);
      }
    }
    return myText;
  }

  public long length() throws SQLException {
    // Counted in UTF-16 chars of the decoded text, not in file bytes.
    return getText().length();
  }

  /**
   * @param pos the 1-based position of the first character
   */
  public String getSubString(long pos, int length) throws SQLException {
    String text = getText();
    if (pos < 1 || length < 0) throw new SQLException("Invalid position or length: " + pos + ", " + length);
    // Both ends are clamped to the text: for "abcdef", pos 5 and length 10 give start 4 and end 6,
    // so "ef", while pos 100 gives "". The long addition keeps start plus a huge length from
    // overflowing int.
    int start = (int)Math.min(text.length(), pos - 1);
    return text.substring(start, (int)Math.min(text.length(), start + (long)length));
  }

  public Reader getCharacterStream() throws SQLException {
    return new StringReader(getText());
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    return new StringReader(getSubString(pos, (int)Math.min(Integer.MAX_VALUE, length)));
  }

  public InputStream getAsciiStream() throws SQLException {
    // Characters outside ASCII become the charset's replacement byte.
    return new ByteArrayInputStream(getText().getBytes(Charset.forName("US-ASCII")));
  }

  public long position(String searchStr, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(Clob searchStr, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int setString(long pos, String str) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Writer setCharacterStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void truncate(long len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void free() {
    // Drops only the cache, so the next read decodes the file again.
    myText = null;
  }
}
