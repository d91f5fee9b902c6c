// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.layout;

import com.intellij.openapi.graph.view.Graph2D;

/** Places the nodes of a graph. */
public interface Layouter {
  void doLayout(Graph2D graph);
}
