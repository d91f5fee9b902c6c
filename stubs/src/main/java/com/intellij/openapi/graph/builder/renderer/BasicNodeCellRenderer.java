// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.renderer;

import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeCellRenderer;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.util.Map;
import java.util.WeakHashMap;

/** A renderer whose component for a node is made anew only when the model's tracker has changed. */
public abstract class BasicNodeCellRenderer implements NodeCellRenderer {
  private final ModificationTracker myTracker;
  private final Map<NodeRealizer, Object[]> myCache = new WeakHashMap<>();

  protected BasicNodeCellRenderer(@NotNull ModificationTracker tracker) {
    myTracker = tracker;
  }

  protected abstract JComponent getRendererComponent(Graph2DView view, NodeRealizer realizer, Object value, boolean selected);

  @Override
  public JComponent getNodeCellRendererComponent(Graph2DView view, NodeRealizer realizer, Object value, boolean selected) {
    long count = myTracker.getModificationCount();
    Object[] cached = myCache.get(realizer);
    if (cached != null && (Long)cached[0] == count) return (JComponent)cached[1];
    JComponent component = getRendererComponent(view, realizer, value, selected);
    myCache.put(realizer, new Object[]{count, component});
    return component;
  }
}
