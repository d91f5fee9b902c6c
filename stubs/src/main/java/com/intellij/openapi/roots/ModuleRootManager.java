// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;

/** A module's roots: the project's folder, and the project's JDK. */
public class ModuleRootManager {
  private final Module myModule;

  public ModuleRootManager(Module module) {
    myModule = module;
  }

  public static ModuleRootManager getInstance(Module module) {
    return new ModuleRootManager(module);
  }

  public Module getModule() {
    return myModule;
  }

  public Sdk getSdk() {
    return ProjectRootManager.getInstance(myModule.getProject()).getProjectSdk();
  }

  public VirtualFile[] getContentRoots() {
    return ProjectRootManager.getInstance(myModule.getProject()).getContentRoots();
  }
}
