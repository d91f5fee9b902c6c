// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

import com.intellij.openapi.graph.base.Node;

import java.awt.Color;

/**
 * How a node is drawn and where: its bounds, and either the component of a cell renderer or a box
 * with its label.
 */
public class NodeRealizer {
  private Node myNode;
  private double myX;
  private double myY;
  private double myWidth = 80;
  private double myHeight = 30;
  private Color myFillColor = new Color(0xFF, 0xF5, 0xCC);
  private NodeLabel myLabel;
  private final NodeCellRenderer myCellRenderer;
  private final String myName;

  public NodeRealizer() {
    this(null, null);
  }

  public NodeRealizer(String name, NodeCellRenderer cellRenderer) {
    myName = name;
    myCellRenderer = cellRenderer;
  }

  public Node getNode() {
    return myNode;
  }

  void setNode(Node node) {
    myNode = node;
  }

  /** The name the realizer was made under (such as the kind of diagram). */
  public String getName() {
    return myName;
  }

  public NodeCellRenderer getCellRenderer() {
    return myCellRenderer;
  }

  public double getX() {
    return myX;
  }

  public double getY() {
    return myY;
  }

  public double getWidth() {
    return myWidth;
  }

  public double getHeight() {
    return myHeight;
  }

  public double getCenterX() {
    return myX + myWidth / 2;
  }

  public double getCenterY() {
    return myY + myHeight / 2;
  }

  public void setLocation(double x, double y) {
    myX = x;
    myY = y;
  }

  public void setCenter(double x, double y) {
    myX = x - myWidth / 2;
    myY = y - myHeight / 2;
  }

  public void setSize(double width, double height) {
    myWidth = width;
    myHeight = height;
  }

  public Color getFillColor() {
    return myFillColor;
  }

  public void setFillColor(Color color) {
    myFillColor = color;
  }

  public NodeLabel getLabel() {
    if (myLabel == null) myLabel = new NodeLabel();
    return myLabel;
  }

  public boolean contains(double x, double y) {
    return x >= myX && x <= myX + myWidth && y >= myY && y <= myY + myHeight;
  }
}
