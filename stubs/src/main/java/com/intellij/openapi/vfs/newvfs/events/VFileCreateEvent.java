// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile myParent;
  private final String myChildName;
  private final boolean myDirectory;

  public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory, boolean isFromRefresh) {
    super(requestor, isFromRefresh);
    myParent = parent;
    myChildName = childName;
    myDirectory = isDirectory;
  }

  public VirtualFile getParent() {
    return myParent;
  }

  public String getChildName() {
    return myChildName;
  }

  public boolean isDirectory() {
    return myDirectory;
  }

  /** The created file, once it exists. */
  @Override
  public VirtualFile getFile() {
    return myParent.isValid() ? myParent.findChild(myChildName) : null;
  }

  @Override
  public String getPath() {
    // Always inserts "/"; the platform skips it when the parent path ends in "/".
    return myParent.getPath() + "/" + myChildName;
  }
}
