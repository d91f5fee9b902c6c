// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

/** Names diagram elements, so that a saved diagram can find them again. */
public interface DiagramVfsResolver<T> {
  String getQualifiedName(T element);

  @Nullable
  T resolveElementByFQN(String fqn, Project project);
}
