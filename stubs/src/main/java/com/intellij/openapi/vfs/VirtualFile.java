// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.encoding.EncodingRegistry;

import java.io.*;
import java.nio.charset.Charset;

/** A file or folder of some virtual file system, found by its url: protocol + "://" + path. */
public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  public static final String PROP_NAME = "name";
  public static final String PROP_WRITABLE = "writable";
  public static final String PROP_ENCODING = "encoding";
  public static final String PROP_HIDDEN = "HIDDEN";

  private Charset myCharset;

  public abstract String getName();

  public abstract VirtualFileSystem getFileSystem();

  /** The path within the file system, with '/' separators. */
  public abstract String getPath();

  public abstract boolean isWritable();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException;

  public abstract byte[] contentsToByteArray() throws IOException;

  public abstract long getTimeStamp();

  public abstract long getLength();

  public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

  public abstract InputStream getInputStream() throws IOException;

  public String getUrl() {
    return VirtualFileManager.constructUrl(getFileSystem().getProtocol(), getPath());
  }

  public String getPresentableUrl() {
    return getFileSystem().extractPresentableUrl(getPath());
  }

  public String getPresentableName() {
    return getName();
  }

  /** The extension without the dot, or null when the name has none. */
  public String getExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? name : name.substring(0, index);
  }

  public FileType getFileType() {
    return FileTypeManager.getInstance().getFileTypeByFile(this);
  }

  public boolean exists() {
    return isValid();
  }

  public boolean isInLocalFileSystem() {
    return false;
  }

  public String getCanonicalPath() {
    return getPath();
  }

  /**
   * The stamp here is simply the time stamp, unlike the platform, where the modification stamp is
   * a counter of its own that changes with each change of content.
   */
  public long getModificationStamp() {
    return getTimeStamp();
  }

  public void setWritable(boolean writable) throws IOException {
    throw new IOException("not supported: " + getUrl());
  }

  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  /** The file at a '/'-separated path below this one; "." and ".." are understood. */
  public VirtualFile findFileByRelativePath(String relPath) {
    VirtualFile file = this;
    for (String part : relPath.split("/")) {
      if (file == null) return null;
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
    }
    return file;
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    return getFileSystem().createChildFile(requestor, this, name);
  }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    return getFileSystem().createChildDirectory(requestor, this, name);
  }

  public void rename(Object requestor, String newName) throws IOException {
    if (getName().equals(newName)) return;
    getFileSystem().renameFile(requestor, this, newName);
  }

  public void move(Object requestor, VirtualFile newParent) throws IOException {
    getFileSystem().moveFile(requestor, this, newParent);
  }

  public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
    return getFileSystem().copyFile(requestor, this, newParent, copyName);
  }

  public void delete(Object requestor) throws IOException {
    getFileSystem().deleteFile(requestor, this);
  }

  public final OutputStream getOutputStream(Object requestor) throws IOException {
    return getOutputStream(requestor, -1, -1);
  }

  public void setBinaryContent(byte[] content) throws IOException {
    setBinaryContent(content, -1, -1);
  }

  public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp) throws IOException {
    try (OutputStream out = getOutputStream(this, newModificationStamp, newTimeStamp)) {
      out.write(content);
    }
  }

  public Charset getCharset() {
    Charset charset = myCharset;
    return charset != null ? charset : EncodingRegistry.getInstance().getDefaultCharset();
  }

  public void setCharset(Charset charset) {
    myCharset = charset;
  }

  public boolean isCharsetSet() {
    return myCharset != null;
  }

  public void refresh(boolean asynchronous, boolean recursive) {
    refresh(asynchronous, recursive, null);
  }

  @Override
  public String toString() {
    return "VirtualFile: " + getPresentableUrl();
  }
}
