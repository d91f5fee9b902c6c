// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import host.ComponentManagerImpl;

public class Extensions {
  public static <T> T[] getExtensions(ExtensionPointName<T> name) {
    return ((ComponentManagerImpl)ApplicationManager.getApplication()).getExtensions(name.getName());
  }

  public static <T> T[] getExtensions(ExtensionPointName<T> name, Project project) {
    if (project == null) return getExtensions(name);
    return ((ComponentManagerImpl)project).getExtensions(name.getName());
  }

  public static <T> T findExtension(ExtensionPointName<? super T> name, Class<T> aClass) {
    for (Object t : getExtensions(name)) {
      if (aClass.isInstance(t)) return aClass.cast(t);
    }
    return null;
  }
}
