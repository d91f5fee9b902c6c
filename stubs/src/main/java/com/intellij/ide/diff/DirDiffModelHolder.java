// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

/** An action of a comparison window that is told the window's model. */
public interface DirDiffModelHolder {
  void setModel(DirDiffModel model);
}
