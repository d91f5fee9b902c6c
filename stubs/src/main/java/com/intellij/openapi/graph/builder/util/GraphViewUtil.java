// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.util;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeCellRenderer;
import com.intellij.openapi.graph.view.NodeRealizer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Helpers over graph views. */
public class GraphViewUtil {
  private GraphViewUtil() {
  }

  @NotNull
  public static List<Node> getSelectedNodes(@NotNull Graph2D graph) {
    List<Node> result = new ArrayList<>();
    for (Node node : graph.getNodeArray()) {
      if (graph.isSelected(node)) result.add(node);
    }
    return result;
  }

  @NotNull
  public static List<Edge> getSelectedEdges(@NotNull Graph2D graph) {
    List<Edge> result = new ArrayList<>();
    for (Edge edge : graph.getEdgeArray()) {
      if (graph.isSelected(edge)) result.add(edge);
    }
    return result;
  }

  /** A realizer that draws its node as the renderer's component. */
  @NotNull
  public static NodeRealizer createNodeRealizer(@NotNull String name, @NotNull NodeCellRenderer renderer) {
    return new NodeRealizer(name, renderer);
  }

  public static void addDataProvider(@NotNull Graph2DView view, @NotNull DataProvider provider) {
    view.addDataProvider(provider);
  }

  @Nullable
  public static Object getData(@NotNull Graph2DView view, @NotNull String dataId) {
    return view.getData(dataId);
  }
}
