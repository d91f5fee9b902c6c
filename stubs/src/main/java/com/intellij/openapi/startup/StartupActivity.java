// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

/** Runs once a project has opened (the postStartupActivity extension point). */
public interface StartupActivity {
  void runActivity(Project project);
}
