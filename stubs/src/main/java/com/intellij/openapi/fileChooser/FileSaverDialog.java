// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

public interface FileSaverDialog {
  /** Asks where to save, starting in baseDir with the suggested name; null when cancelled. */
  VirtualFileWrapper save(VirtualFile baseDir, String filename);
}
