// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  default void projectOpened(Project project) {
  }

  /** Asked before a project closes; false keeps it open. */
  default boolean canCloseProject(Project project) {
    return true;
  }

  default void projectClosing(Project project) {
  }

  default void projectClosed(Project project) {
  }
}
