// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.geom.YRectangle;
import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A graph that is drawn: each node and edge has its realizer; nodes and edges can be selected; nodes can be framed in groups. */
public class Graph2D implements Graph {
  /**
   * This stub keeps no graph listeners, so nothing is told when nodes or edges are created or
   * removed. The platform's graph notifies its registered listeners of each such change.
   */
  private final Map<Node, NodeRealizer> myNodes = new LinkedHashMap<>();
  private final Map<Edge, EdgeRealizer> myEdges = new LinkedHashMap<>();
  private final Map<GroupNodeRealizer, List<Node>> myGroups = new LinkedHashMap<>();
  private final Set<Object> mySelection = new LinkedHashSet<>();

  public Node createNode() {
    return createNode(new NodeRealizer());
  }

  public Node createNode(NodeRealizer realizer) {
    Node node = new Node(this);
    setRealizer(node, realizer);
    return node;
  }

  public Edge createEdge(Node source, Node target) {
    return createEdge(source, target, new PolyLineEdgeRealizer());
  }

  public Edge createEdge(Node source, Node target, EdgeRealizer realizer) {
    Edge edge = new Edge(this, source, target);
    myEdges.put(edge, realizer);
    return edge;
  }

  /** Removes the node with its edges. */
  public void removeNode(Node node) {
    for (Edge edge : getEdgeArray()) {
      if (edge.source() == node || edge.target() == node) removeEdge(edge);
    }
    myNodes.remove(node);
    mySelection.remove(node);
    for (List<Node> members : myGroups.values()) members.remove(node);
  }

  public void removeEdge(Edge edge) {
    myEdges.remove(edge);
    mySelection.remove(edge);
  }

  public void clear() {
    myNodes.clear();
    myEdges.clear();
    myGroups.clear();
    mySelection.clear();
  }

  public boolean contains(Node node) {
    return myNodes.containsKey(node);
  }

  public boolean contains(Edge edge) {
    return myEdges.containsKey(edge);
  }

  @Override
  public Node[] getNodeArray() {
    return myNodes.keySet().toArray(new Node[0]);
  }

  @Override
  public Edge[] getEdgeArray() {
    return myEdges.keySet().toArray(new Edge[0]);
  }

  public NodeRealizer getRealizer(Node node) {
    return myNodes.get(node);
  }

  public void setRealizer(Node node, NodeRealizer realizer) {
    realizer.setNode(node);
    myNodes.put(node, realizer);
  }

  public EdgeRealizer getRealizer(Edge edge) {
    return myEdges.get(edge);
  }

  public void setRealizer(Edge edge, EdgeRealizer realizer) {
    myEdges.put(edge, realizer);
  }

  // ---- groups

  /** Frames the nodes in a group drawn by the realizer. */
  public void addGroup(GroupNodeRealizer realizer, List<Node> members) {
    myGroups.put(realizer, new ArrayList<>(members));
  }

  public void removeGroups() {
    myGroups.clear();
  }

  public Map<GroupNodeRealizer, List<Node>> getGroups() {
    return Collections.unmodifiableMap(new HashMap<>(myGroups));
  }

  // ---- selection

  public void setSelected(Node node, boolean selected) {
    if (selected) mySelection.add(node);
    else mySelection.remove(node);
  }

  public void setSelected(Edge edge, boolean selected) {
    if (selected) mySelection.add(edge);
    else mySelection.remove(edge);
  }

  public boolean isSelected(Node node) {
    return mySelection.contains(node);
  }

  public boolean isSelected(Edge edge) {
    return mySelection.contains(edge);
  }

  public void unselectAll() {
    mySelection.clear();
  }

  // ---- geometry

  public YRectangle getRectangle(Node node) {
    NodeRealizer r = getRealizer(node);
    return new YRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /** The x of the node's upper left corner. */
  public double getX(Node node) {
    return getRealizer(node).getX();
  }

  /** The y of the node's upper left corner. */
  public double getY(Node node) {
    return getRealizer(node).getY();
  }

  public double getCenterX(Node node) {
    return getRealizer(node).getCenterX();
  }

  public double getCenterY(Node node) {
    return getRealizer(node).getCenterY();
  }

  public void setCenter(Node node, double x, double y) {
    getRealizer(node).setCenter(x, y);
  }
}
