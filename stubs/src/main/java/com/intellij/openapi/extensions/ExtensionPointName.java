// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.List;

public class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return myName;
  }

  public T[] getExtensions() {
    return Extensions.getExtensions(this);
  }

  public T[] getExtensions(Project project) {
    return Extensions.getExtensions(this, project);
  }

  public List<T> getExtensionList() {
    return Arrays.asList(getExtensions());
  }

  public <V extends T> V findExtension(Class<V> aClass) {
    for (T t : getExtensions()) {
      if (aClass.isInstance(t)) return aClass.cast(t);
    }
    return null;
  }

  @Override
  public String toString() {
    return myName;
  }
}
