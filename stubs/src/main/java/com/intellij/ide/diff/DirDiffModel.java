// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

import java.util.List;

/** The comparison of two trees. */
public interface DirDiffModel {
  List<? extends DirDiffElement> getElements();

  DiffElement getSourceDir();

  DiffElement getTargetDir();

  DirDiffSettings getSettings();

  /** Compares the trees again. */
  void reloadModel();
}
