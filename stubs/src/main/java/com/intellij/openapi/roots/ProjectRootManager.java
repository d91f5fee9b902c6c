// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;

/** The project's roots: its folder is its one content root; its JDK is the one the host runs on. */
public abstract class ProjectRootManager implements ModificationTracker {
  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public abstract Sdk getProjectSdk();

  public abstract VirtualFile[] getContentRoots();

  public abstract ProjectFileIndex getFileIndex();
}
