// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

/** The head drawn at an end of an edge. */
public final class Arrow {
  public static final Arrow NONE = new Arrow("none");
  public static final Arrow STANDARD = new Arrow("standard");
  public static final Arrow DELTA = new Arrow("delta");
  public static final Arrow WHITE_DELTA = new Arrow("white_delta");
  public static final Arrow DIAMOND = new Arrow("diamond");
  public static final Arrow WHITE_DIAMOND = new Arrow("white_diamond");

  private final String myName;

  private Arrow(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
