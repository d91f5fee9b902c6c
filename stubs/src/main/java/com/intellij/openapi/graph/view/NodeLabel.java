// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

import java.awt.Color;

/** A text drawn on a node, inside it at a corner or in its middle. */
public class NodeLabel {
  public static final byte INTERNAL = 0;
  public static final byte SIDES = 1;

  public static final byte CENTER = 0;
  public static final byte TOP_LEFT = 1;
  public static final byte TOP_RIGHT = 2;
  public static final byte TOP = 3;

  private String myText = "";
  private Color myBackgroundColor;
  private byte myModel = INTERNAL;
  private byte myPosition = CENTER;

  public String getText() {
    return myText;
  }

  public void setText(String text) {
    myText = text;
  }

  public Color getBackgroundColor() {
    return myBackgroundColor;
  }

  public void setBackgroundColor(Color color) {
    myBackgroundColor = color;
  }

  public byte getModel() {
    return myModel;
  }

  public void setModel(byte model) {
    myModel = model;
  }

  public byte getPosition() {
    return myPosition;
  }

  public void setPosition(byte position) {
    myPosition = position;
  }
}
