// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

public interface Segment {
  int getStartOffset();

  int getEndOffset();
}
