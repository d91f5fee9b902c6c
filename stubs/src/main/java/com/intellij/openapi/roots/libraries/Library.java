// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.vfs.VirtualFile;

/** A named set of class roots. */
public interface Library {
  String getName();

  VirtualFile[] getFiles();
}
