// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph;

import com.intellij.openapi.graph.builder.GraphBuilder;
import org.jetbrains.annotations.NotNull;

/** Helpers over graph builders. */
public class GraphUtil {
  private GraphUtil() {
  }

  /** Lays the builder's graph out anew with its presentation's layouter and shows it. */
  public static void updateGraphLayout(@NotNull GraphBuilder<?, ?> builder) {
    builder.getGraphPresentationModel().getDefaultLayouter().doLayout(builder.getGraph());
    builder.getView().fitContent();
  }
}
