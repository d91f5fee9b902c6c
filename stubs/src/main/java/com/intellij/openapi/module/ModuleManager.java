// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public abstract class ModuleManager {
  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public abstract Module[] getModules();

  public abstract Module findModuleByName(String name);

  public abstract Module[] getSortedModules();
}
