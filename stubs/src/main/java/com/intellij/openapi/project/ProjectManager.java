// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;

/** The open projects and the listeners told when one opens or closes. */
public abstract class ProjectManager {
  public static ProjectManager getInstance() {
    return ApplicationManager.getApplication().getService(ProjectManager.class);
  }

  public abstract Project[] getOpenProjects();

  /** The project that holds the settings every new project starts with. */
  public abstract Project getDefaultProject();

  public abstract void addProjectManagerListener(ProjectManagerListener listener);

  /** A listener told only about this project, and dropped when it closes. */
  public abstract void addProjectManagerListener(Project project, ProjectManagerListener listener);

  public abstract void removeProjectManagerListener(ProjectManagerListener listener);

  public abstract void removeProjectManagerListener(Project project, ProjectManagerListener listener);
}
