// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import java.awt.Shape;

/** A relationship of a name, drawn with no heads and no labels unless overridden. */
public class DiagramRelationshipInfoAdapter implements DiagramRelationshipInfo {
  private final String myName;

  public DiagramRelationshipInfoAdapter(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Override
  public Shape getStartArrow() {
    return NONE;
  }

  @Override
  public Shape getEndArrow() {
    return NONE;
  }

  @Override
  public String getFromLabel() {
    return null;
  }

  @Override
  public String getToLabel() {
    return null;
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  public String toString() {
    return myName;
  }
}
