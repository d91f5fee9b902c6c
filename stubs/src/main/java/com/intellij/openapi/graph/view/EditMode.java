// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

/** How the view reacts to the mouse: selecting and moving nodes, and whether edges may be drawn. */
public class EditMode {
  private boolean myAllowEdgeCreation;

  public boolean isEdgeCreationAllowed() {
    return myAllowEdgeCreation;
  }

  public void allowEdgeCreation(boolean allow) {
    myAllowEdgeCreation = allow;
  }
}
