// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import java.io.IOException;

/** A file system, known to the VirtualFileManager by its protocol. */
public abstract class VirtualFileSystem {
  public abstract String getProtocol();

  public abstract VirtualFile findFileByPath(String path);

  public abstract void refresh(boolean asynchronous);

  public abstract VirtualFile refreshAndFindFileByPath(String path);

  public abstract void deleteFile(Object requestor, VirtualFile vFile) throws IOException;

  public abstract void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException;

  public abstract void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException;

  public abstract VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException;

  public abstract VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException;

  public abstract VirtualFile copyFile(Object requestor, VirtualFile virtualFile, VirtualFile newParent, String copyName) throws IOException;

  public abstract boolean isReadOnly();

  public String extractPresentableUrl(String path) {
    return path.replace('/', java.io.File.separatorChar);
  }

  public boolean isCaseSensitive() {
    return true;
  }
}
