// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

/** A text drawn along an edge: in the middle, or at its source (SHEAD) or target (THEAD) end. */
public class EdgeLabel {
  public static final byte CENTERED = 0;
  public static final byte TWO_POS = 1;
  public static final byte THREE_CENTER = 2;
  public static final byte SIX_POS = 3;

  public static final byte CENTER = 0;
  public static final byte SHEAD = 1;
  public static final byte THEAD = 2;

  private String myText;
  private byte myModel = CENTERED;
  private byte myPosition = CENTER;

  public EdgeLabel() {
    this("");
  }

  public EdgeLabel(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public void setText(String text) {
    myText = text;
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
