// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

/** A module: the stand-in's project has one, over the project's folder. */
public interface Module extends ComponentManager {
  Module[] EMPTY_ARRAY = new Module[0];

  String getName();

  Project getProject();

  VirtualFile getModuleFile();

  String getModuleFilePath();

  Condition<?> getDisposed();
}
