// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

/** A file with a number that stays its own while the host runs. */
public interface VirtualFileWithId {
  int getId();
}
