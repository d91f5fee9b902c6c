// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.project.Project;

public class JdkUtil {
  /**
   * Whether a process's class path is passed through a file rather than the command line. The
   * stand-in passes it on the command line.
   */
  public static boolean useDynamicClasspath(Project project) {
    return false;
  }
}
