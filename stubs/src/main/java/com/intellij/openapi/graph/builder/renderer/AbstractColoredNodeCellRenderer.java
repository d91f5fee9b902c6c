// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.renderer;

import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Map;
import java.util.WeakHashMap;

/** A renderer that fills one panel per node (border layout) through {@link #tuneNode}. */
public abstract class AbstractColoredNodeCellRenderer extends BasicNodeCellRenderer {
  private final Map<NodeRealizer, JPanel> myWrappers = new WeakHashMap<>();

  protected AbstractColoredNodeCellRenderer(@NotNull ModificationTracker tracker) {
    super(tracker);
  }

  /** Puts the node's content into its panel (which may hold the content of an earlier call). */
  public abstract void tuneNode(NodeRealizer realizer, JPanel wrapper);

  @Override
  protected JComponent getRendererComponent(Graph2DView view, NodeRealizer realizer, Object value, boolean selected) {
    JPanel wrapper = myWrappers.computeIfAbsent(realizer, r -> {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      return panel;
    });
    tuneNode(realizer, wrapper);
    return wrapper;
  }
}
