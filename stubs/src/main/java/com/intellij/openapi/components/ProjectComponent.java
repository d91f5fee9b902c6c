// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components;

public interface ProjectComponent extends BaseComponent {
  default void projectOpened() {
  }

  default void projectClosed() {
  }
}
