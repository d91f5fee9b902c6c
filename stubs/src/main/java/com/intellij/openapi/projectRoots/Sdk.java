// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.vfs.VirtualFile;

/** A JDK: a name and a home folder. */
public interface Sdk {
  String getName();

  String getHomePath();

  VirtualFile getHomeDirectory();

  String getVersionString();
}
