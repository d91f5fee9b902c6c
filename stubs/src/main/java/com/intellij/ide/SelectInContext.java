// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** What is to be selected in a view: a file and the element in it. */
public interface SelectInContext {
  Project getProject();

  VirtualFile getVirtualFile();

  /** The element of the file to select, when known (else the file itself). */
  Object getSelectorInFile();
}
