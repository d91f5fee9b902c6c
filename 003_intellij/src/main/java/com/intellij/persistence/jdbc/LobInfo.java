package com.intellij.persistence.jdbc;

import java.io.File;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A large value that crosses from the driver process as data: the first part of a CLOB or BLOB,
 * with its full length, or a file whose content is to be stored in one.
 */
public abstract class LobInfo implements Serializable {
  /** the full length in characters or bytes */
  public final long length;

  protected LobInfo(long length) {
    this.length = length;
  }

  /**
   * Frees a Blob or Clob, ignoring failures and drivers that cannot.
   */
  public static void freeLob(@Nullable Object lob) {
    try {
      if (lob instanceof Blob) {
        ((Blob)lob).free();
      }
      else if (lob instanceof Clob) {
        ((Clob)lob).free();
      }
    }
    catch (Throwable ignored) {
    }
  }

  /**
   * Reads at most maxLobSize characters and frees the CLOB.
   */
  @NotNull
  public static ClobInfo fromClob(@NotNull Clob clob, int maxLobSize) throws SQLException {
    try {
      long length = clob.length();
      int subLength = (int)Math.min(maxLobSize, length);
      String data = subLength > 0 ? clob.getSubString(1, subLength) : "";
      return new ClobInfo(length, data, subLength != length);
    }
    finally {
      freeLob(clob);
    }
  }

  /**
   * Reads at most maxLobSize bytes and frees the BLOB.
   */
  @NotNull
  public static BlobInfo fromBlob(@NotNull Blob blob, int maxLobSize) throws SQLException {
    try {
      long length = blob.length();
      int subLength = (int)Math.min(maxLobSize, length);
      byte[] data = subLength > 0 ? blob.getBytes(1, subLength) : new byte[0];
      return new BlobInfo(length, data, subLength != length);
    }
    finally {
      freeLob(blob);
    }
  }

  public static class ClobInfo extends LobInfo implements Comparable<ClobInfo> {
    @NotNull public final String data;
    /** true when data holds only the first part */
    public final boolean truncated;

    public ClobInfo(long length, @NotNull String data, boolean truncated) {
      super(length);
      this.data = data;
      this.truncated = truncated;
    }

    public int compareTo(@NotNull ClobInfo o) {
      int result = data.compareTo(o.data);
      return result != 0 ? result : Long.compare(length, o.length);
    }

    /**
     * Compares with a whole string; a longer CLOB with the same start is greater.
     */
    public int compareTo(@NotNull String s) {
      int result = data.compareTo(s);
      return result != 0 ? result : Long.compare(length, s.length());
    }

    public String toString() {
      return data;
    }
  }

  public static class BlobInfo extends LobInfo implements Comparable<BlobInfo> {
    @NotNull public final byte[] data;
    /** true when data holds only the first part */
    public final boolean truncated;

    public BlobInfo(long length, @NotNull byte[] data, boolean truncated) {
      super(length);
      this.data = data;
      this.truncated = truncated;
    }

    public int compareTo(@NotNull BlobInfo o) {
      int result = Arrays.compare(data, o.data);
      return result != 0 ? result : Long.compare(length, o.length);
    }

    /**
     * Compares with whole bytes; a longer BLOB with the same start is greater.
     */
    public int compareTo(@NotNull byte[] bytes) {
      int result = Arrays.compare(data, bytes);
      return result != 0 ? result : Long.compare(length, bytes.length);
    }
  }

  /**
   * The content of a file, to be stored as a BLOB.
   */
  public static class FileBlobInfo extends BlobInfo {
    @NotNull public final File file;

    public FileBlobInfo(@NotNull File file) {
      super(file.length(), new byte[0], true);
      this.file = file;
    }

    public String toString() {
      return file.getPath();
    }
  }

  /**
   * The text of a file in the given charset, to be stored as a CLOB.
   */
  public static class FileClobInfo extends ClobInfo {
    @NotNull public final File file;
    @NotNull public final String charset;

    public FileClobInfo(@NotNull File file, @NotNull String charset) {
      super(file.length(), "", true);
      this.file = file;
      this.charset = charset;
    }

    public String toString() {
      return file.getPath();
    }
  }
}
