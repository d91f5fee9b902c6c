// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
