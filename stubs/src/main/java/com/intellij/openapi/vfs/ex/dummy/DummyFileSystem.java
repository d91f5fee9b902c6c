// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.ex.dummy;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.IOException;

/**
 * The base of file systems whose files are made by code rather than found on a disk: it has no files
 * of its own and changes none; a subclass names its protocol and finds its files.
 */
public class DummyFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "dummy";

  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    return null;
  }

  public VirtualFile createRoot(String name) {
    return null;
  }

  @Override
  public void refresh(boolean asynchronous) {
  }

  @Override
  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  private IOException unsupported(String what) {
    return new IOException(what + " is not supported by " + getProtocol());
  }

  @Override
  public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
    throw unsupported("delete");
  }

  @Override
  public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
    throw unsupported("move");
  }

  @Override
  public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
    throw unsupported("rename");
  }

  @Override
  public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
    throw unsupported("create");
  }

  @Override
  public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
    throw unsupported("create");
  }

  @Override
  public VirtualFile copyFile(Object requestor, VirtualFile virtualFile, VirtualFile newParent, String copyName) throws IOException {
    throw unsupported("copy");
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
