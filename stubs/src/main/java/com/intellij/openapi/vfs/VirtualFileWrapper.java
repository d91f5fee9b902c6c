// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

/** A file chosen in a save dialog: it may not exist yet. */
public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(File file) {
    myFile = file;
  }

  public VirtualFile getVirtualFile() {
    return getVirtualFile(false);
  }

  public VirtualFile getVirtualFile(boolean createIfNotExist) {
    if (createIfNotExist && !myFile.exists()) {
      try {
        File parent = myFile.getParentFile();
        if (parent != null) parent.mkdirs();
        myFile.createNewFile();
      }
      catch (IOException e) {
        return null;
      }
    }
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(myFile);
  }

  public File getFile() {
    return myFile;
  }

  public boolean exists() {
    return myFile.exists();
  }
}
