// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.util.EventListener;

public interface ModificationTrackerListener<T> extends EventListener {
  void modificationCountChanged(T source);
}
