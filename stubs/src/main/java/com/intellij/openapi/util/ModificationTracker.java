// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();

  ModificationTracker NEVER_CHANGED = () -> 0;
}
