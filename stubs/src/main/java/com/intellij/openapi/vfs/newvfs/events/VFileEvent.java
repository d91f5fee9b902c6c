// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

/** A change of a virtual file, told to the BulkFileListeners before and after it happens. */
public abstract class VFileEvent {
  private final Object myRequestor;
  private final boolean myIsFromRefresh;

  protected VFileEvent(Object requestor, boolean isFromRefresh) {
    myRequestor = requestor;
    myIsFromRefresh = isFromRefresh;
  }

  public Object getRequestor() {
    return myRequestor;
  }

  public boolean isFromRefresh() {
    return myIsFromRefresh;
  }

  public abstract VirtualFile getFile();

  public String getPath() {
    VirtualFile file = getFile();
    return file == null ? null : file.getPath();
  }

  public VirtualFileSystem getFileSystem() {
    VirtualFile file = getFile();
    return file == null ? null : file.getFileSystem();
  }

  public boolean isValid() {
    VirtualFile file = getFile();
    return file != null && file.isValid();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getPath() + "]";
  }
}
