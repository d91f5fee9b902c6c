// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends ComponentManager {
  String getName();

  VirtualFile getBaseDir();

  String getBasePath();

  VirtualFile getProjectFile();

  String getLocationHash();

  boolean isOpen();

  boolean isDefault();

  boolean isInitialized();

  com.intellij.openapi.util.Condition<?> getDisposed();
}
