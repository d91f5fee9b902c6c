// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.project.Project;

public class LibraryUtil {
  /** The library holding the class. The stand-in's projects (and the application) define no libraries, so none does. */
  public static Library findLibraryByClass(String fqn, Project project) {
    return null;
  }
}
