// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.descriptors;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/** A deployment descriptor file of a facet. */
public interface ConfigFile {
  VirtualFile getVirtualFile();

  PsiFile getPsiFile();
}
