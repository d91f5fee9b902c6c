// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

import javax.swing.JComponent;

/** Gives the component a node is drawn as. */
public interface NodeCellRenderer {
  JComponent getNodeCellRendererComponent(Graph2DView view, NodeRealizer realizer, Object value, boolean selected);
}
