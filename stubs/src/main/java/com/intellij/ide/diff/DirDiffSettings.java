// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.ArrayList;
import java.util.List;

/** What a comparison shows and the actions its window adds. */
public class DirDiffSettings {
  public enum CompareMode { CONTENT, SIZE, TIMESTAMP }

  public boolean showEqual = false;
  public boolean showDifferent = true;
  public boolean showNewOnSource = true;
  public boolean showNewOnTarget = true;
  public CompareMode compareMode = CompareMode.CONTENT;
  /** Actions of the comparison window's toolbar; those that hold a model are given the window's. */
  public final List<AnAction> extraActions = new ArrayList<>();
}
