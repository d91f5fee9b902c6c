// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
  private final VirtualFile myFile;
  private final long myOldModificationStamp;
  private final long myNewModificationStamp;

  public VFileContentChangeEvent(Object requestor, VirtualFile file, long oldModificationStamp, long newModificationStamp, boolean isFromRefresh) {
    super(requestor, isFromRefresh);
    myFile = file;
    myOldModificationStamp = oldModificationStamp;
    myNewModificationStamp = newModificationStamp;
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  public long getOldModificationStamp() {
    return myOldModificationStamp;
  }

  public long getModificationStamp() {
    return myNewModificationStamp;
  }
}
