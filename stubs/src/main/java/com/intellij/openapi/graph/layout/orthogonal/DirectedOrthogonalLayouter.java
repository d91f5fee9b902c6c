// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.layout.orthogonal;

import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.NodeRealizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays the graph out in rows, edges pointing downwards: a node stands one row below the lowest of
 * the nodes with edges to it (edges closing a cycle are left out of this), and each row is ordered
 * by where the nodes above it stand.
 */
public class DirectedOrthogonalLayouter implements Layouter {
  private static final double ROW_GAP = 60;
  private static final double COLUMN_GAP = 40;

  /**
   * Only the nodes' locations are set here; edges keep whatever path they had and get no bends.
   * The platform's orthogonal layouter also routes each edge along horizontal and vertical
   * segments.
   */
  @Override
  public void doLayout(Graph2D graph) {
    Node[] nodes = graph.getNodeArray();
    Map<Node, List<Node>> predecessors = new HashMap<>();
    Map<Node, List<Node>> successors = new HashMap<>();
    for (Node node : nodes) {
      predecessors.put(node, new ArrayList<>());
      successors.put(node, new ArrayList<>());
    }
    for (Edge edge : graph.getEdgeArray()) {
      if (edge.source() == edge.target() || !predecessors.containsKey(edge.source()) || !predecessors.containsKey(edge.target())) continue;
      successors.get(edge.source()).add(edge.target());
    }
    // leave out the edges that close cycles, found by a depth-first walk
    Set<Node> done = new HashSet<>();
    Set<Node> onPath = new HashSet<>();
    for (Node node : nodes) removeBackEdges(node, successors, done, onPath);
    for (Node node : nodes) {
      for (Node target : successors.get(node)) predecessors.get(target).add(node);
    }
    Map<Node, Integer> rows = new HashMap<>();
    for (Node node : nodes) row(node, predecessors, rows);
    List<List<Node>> byRow = new ArrayList<>();
    for (Node node : nodes) {
      int row = rows.get(node);
      while (byRow.size() <= row) byRow.add(new ArrayList<>());
      byRow.get(row).add(node);
    }
    Map<Node, Double> position = new HashMap<>();
    List<Double> widths = new ArrayList<>();
    double y = 0;
    for (List<Node> row : byRow) {
      row.sort((a, b) -> Double.compare(barycenter(a, predecessors, position), barycenter(b, predecessors, position)));
      double x = 0;
      double height = 0;
      for (Node node : row) {
        NodeRealizer r = graph.getRealizer(node);
        r.setLocation(x, y);
        position.put(node, x + r.getWidth() / 2);
        x += r.getWidth() + COLUMN_GAP;
        height = Math.max(height, r.getHeight());
      }
      widths.add(x - COLUMN_GAP);
      y += height + ROW_GAP;
    }
    // each row is centred under the widest
    double widest = widths.stream().mapToDouble(Double::doubleValue).max().orElse(0);
    for (int i = 0; i < byRow.size(); i++) {
      double shift = (widest - widths.get(i)) / 2;
      for (Node node : byRow.get(i)) {
        NodeRealizer r = graph.getRealizer(node);
        r.setLocation(r.getX() + shift, r.getY());
      }
    }
  }

  private static void removeBackEdges(Node node, Map<Node, List<Node>> successors, Set<Node> done, Set<Node> onPath) {
    if (done.contains(node)) return;
    onPath.add(node);
    for (Node target : new ArrayList<>(successors.get(node))) {
      if (onPath.contains(target)) successors.get(node).remove(target);
      else removeBackEdges(target, successors, done, onPath);
    }
    onPath.remove(node);
    done.add(node);
  }

  private static int row(Node node, Map<Node, List<Node>> predecessors, Map<Node, Integer> rows) {
    Integer known = rows.get(node);
    if (known != null) return known;
    int row = 0;
    for (Node predecessor : predecessors.get(node)) row = Math.max(row, row(predecessor, predecessors, rows) + 1);
    rows.put(node, row);
    return row;
  }

  private static double barycenter(Node node, Map<Node, List<Node>> predecessors, Map<Node, Double> position) {
    double sum = 0;
    int count = 0;
    for (Node predecessor : predecessors.get(node)) {
      Double x = position.get(predecessor);
      if (x != null) {
        sum += x;
        count++;
      }
    }
    return count == 0 ? Double.MAX_VALUE / 2 : sum / count;
  }
}
