// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

/** Hears the changes of virtual files, in batches, on the application's VirtualFileManager.VFS_CHANGES topic. */
public interface BulkFileListener {
  default void before(List<? extends VFileEvent> events) {
  }

  default void after(List<? extends VFileEvent> events) {
  }

  class Adapter implements BulkFileListener {
  }
}
