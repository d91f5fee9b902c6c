// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder;

import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;
import org.jetbrains.annotations.Nullable;

/** A named group of nodes, drawn as a frame around them. */
public interface NodesGroup {
  String getGroupName();

  @Nullable
  GroupNodeRealizer getGroupNodeRealizer();

  boolean isClosed();

  void setClosed(boolean closed);
}
