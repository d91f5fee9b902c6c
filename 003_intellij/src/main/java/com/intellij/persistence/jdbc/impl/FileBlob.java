/*
 * Presents a file as a read-only java.sql.Blob that can be serialized into the driver process as a
 * parameter value. Only the file reference travels, and every read opens the file anew, so length
 * and content reflect the file as it is when read. The writing and searching methods throw
 * SQLFeatureNotSupportedException.
 */
package com.intellij.persistence.jdbc.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only BLOB whose content is a file; it is handed to the driver process as a parameter
 * value and read there.
 */
public class FileBlob implements Blob, Serializable {
  private final File myFile;

  public FileBlob(@NotNull File file) {
    myFile = file;
  }

  /**
   * A missing path or a directory is reported as SQLException instead of returning File.length's
   * value for it.
   */
  public long length() throws SQLException {
    if (!myFile.isFile()) throw new SQLException("File not found: " + myFile.getPath());
    return myFile.length();
  }

  /**
   * @param pos the 1-based position of the first byte
   */
  public byte[] getBytes(long pos, int length) throws SQLException {
    if (pos < 1 || length < 0) throw new SQLException("Invalid position or length: " + pos + ", " + length);
    try (RandomAccessFile file = new RandomAccessFile(myFile, "r")) {
      // Counts the bytes left from pos to the end and is never negative. For a 10-byte file, pos 8
      // and length 5 give 3 bytes starting at offset 7; pos 20 gives 0 bytes and an empty array.
      long available = Math.max(0, file.length() - (pos - 1));
      byte[] result = new byte[(int)Math.min(length, available)];
      file.seek(pos - 1);
      file.readFully(result);
      return result;
    }
    catch (IOException e) {
      throw new SQLException(e.toString(), e);
    }
  }

  public InputStream getBinaryStream() throws SQLException {
    try {
      return new FileInputStream(myFile);
    }
    catch (IOException e) {
      throw new SQLException(e.toString(), e);
    }
  }

  /**
   * Reads the whole range into memory; a length over Integer.MAX_VALUE is capped first.
   */
  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    return new ByteArrayInputStream(getBytes(pos, (int)Math.min(Integer.MAX_VALUE, length)));
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(Blob pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void truncate(long len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * There is nothing to release, since no file stays open between calls.
   */
  public void free() {
  }
}
