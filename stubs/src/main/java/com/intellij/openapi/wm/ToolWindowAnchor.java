// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

/** The side of the window a tool window is shown at. */
public final class ToolWindowAnchor {
  public static final ToolWindowAnchor TOP = new ToolWindowAnchor("top");
  public static final ToolWindowAnchor LEFT = new ToolWindowAnchor("left");
  public static final ToolWindowAnchor BOTTOM = new ToolWindowAnchor("bottom");
  public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");

  private final String myText;

  private ToolWindowAnchor(String text) {
    myText = text;
  }

  public boolean isHorizontal() {
    return this == TOP || this == BOTTOM;
  }

  /** The anchor named (top, left, bottom, right; any case); LEFT for anything else. */
  public static ToolWindowAnchor fromText(String text) {
    for (ToolWindowAnchor anchor : new ToolWindowAnchor[]{TOP, LEFT, BOTTOM, RIGHT}) {
      if (anchor.myText.equalsIgnoreCase(text)) return anchor;
    }
    return LEFT;
  }

  @Override
  public String toString() {
    return myText;
  }
}
