// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

/** What would be done with a compared element: copied to the target, copied from it, merged, removed, nothing. */
public enum DirDiffOperation {
  COPY_TO, COPY_FROM, MERGE, EQUAL, NONE, DELETE
}
