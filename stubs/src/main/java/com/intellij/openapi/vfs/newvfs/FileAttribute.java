// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A named piece of data that the host keeps for a file, beside it in its own storage:
 * {@code <system>/vfs-attributes/<attribute>/<hash of the file's url>}. A stored value carries the
 * attribute's version and is dropped when the version differs.
 */
public class FileAttribute {
  private final String myId;
  private final int myVersion;
  private final boolean myFixedSize;

  public FileAttribute(String id, int version, boolean fixedSize) {
    myId = id;
    myVersion = version;
    myFixedSize = fixedSize;
  }

  public String getId() {
    return myId;
  }

  private File storageFile(VirtualFile file) {
    String name;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(file.getUrl().getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) sb.append(String.format("%02x", b));
      name = sb.toString();
    }
    catch (NoSuchAlgorithmException e) {
      name = Integer.toHexString(file.getUrl().hashCode());
    }
    return new File(new File(PathManager.getSystemPath(), "vfs-attributes"), myId + File.separator + name);
  }

  /** The stored data, or null when there is none (or it was written by another version). */
  public DataInputStream readAttribute(VirtualFile file) throws IOException {
    File f = storageFile(file);
    if (!f.isFile()) return null;
    byte[] bytes = Files.readAllBytes(f.toPath());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    if (bytes.length < 4 || in.readInt() != myVersion) return null;
    return in;
  }

  /** A stream whose data is stored for the file when the stream is closed. */
  public DataOutputStream writeAttribute(VirtualFile file) {
    final File f = storageFile(file);
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer) {
      private boolean myClosed;

      @Override
      public void close() throws IOException {
        super.close();
        if (myClosed) return;
        myClosed = true;
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Files.write(f.toPath(), buffer.toByteArray());
      }
    };
    try {
      out.writeInt(myVersion);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out;
  }
}
