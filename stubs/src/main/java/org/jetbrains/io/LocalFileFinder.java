// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.io;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class LocalFileFinder {
  /** The local file at a path, or null when there is none (or the text is not a local path). */
  public static VirtualFile findFile(String path) {
    if (path == null || path.isEmpty() || path.contains("://")) return null;
    return LocalFileSystem.getInstance().findFileByIoFile(new File(path));
  }
}
