// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram.extras;

import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramPresentationModel;

/** Edits what an edge stands for (on a double click); true when it did. */
public interface EditEdgeHandler<T> {
  boolean doEdit(DiagramEdge<T> edge, DiagramPresentationModel presentationModel);
}
