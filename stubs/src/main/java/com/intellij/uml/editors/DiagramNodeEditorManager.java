// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.uml.editors;

/** The in-place editing of a node's items. This host edits no items in place, so none is being edited. */
public class DiagramNodeEditorManager {
  private static final DiagramNodeEditorManager ourInstance = new DiagramNodeEditorManager();

  public static DiagramNodeEditorManager getInstance() {
    return ourInstance;
  }

  /** The item being edited, or null. */
  public Object getCurrentValue() {
    return null;
  }
}
