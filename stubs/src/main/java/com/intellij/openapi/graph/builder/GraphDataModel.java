// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** The nodes and edges a graph shows, computed by the plug-in. */
public abstract class GraphDataModel<N, E> {
  @NotNull
  public abstract Collection<N> getNodes();

  @NotNull
  public abstract Collection<E> getEdges();

  @NotNull
  public abstract N getSourceNode(E edge);

  @NotNull
  public abstract N getTargetNode(E edge);

  @NotNull
  public abstract String getNodeName(N node);

  @NotNull
  public abstract String getEdgeName(E edge);

  /** Creates an edge the user drew; null when the model makes none (or makes it on its own). */
  @Nullable
  public abstract E createEdge(@NotNull N from, @NotNull N to);

  /** The group a node is framed in; none by default. */
  @Nullable
  public NodesGroup getGroup(N node) {
    return null;
  }

  public abstract void dispose();
}
