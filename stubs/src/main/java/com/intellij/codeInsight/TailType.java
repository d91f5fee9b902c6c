// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;

/** What is typed after an accepted completion item. */
public abstract class TailType {
  /** Puts the tail in at the offset; gives the offset after it. */
  public abstract int processTail(Editor editor, int tailOffset);

  /** The tail as text, where it is plain text. */
  public abstract String getTailText();
}
