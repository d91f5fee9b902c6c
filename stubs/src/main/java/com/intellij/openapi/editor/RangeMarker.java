// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

/** A range of a document that moves with the document's changes; it turns invalid when its text is removed. */
public interface RangeMarker extends Segment, UserDataHolder {
  @NotNull
  Document getDocument();

  int getStartOffset();

  int getEndOffset();

  boolean isValid();

  void setGreedyToLeft(boolean greedy);

  void setGreedyToRight(boolean greedy);

  boolean isGreedyToLeft();

  boolean isGreedyToRight();

  void dispose();
}
