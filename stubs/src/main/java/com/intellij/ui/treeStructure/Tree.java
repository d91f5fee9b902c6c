// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.StatusText;

import javax.swing.*;
import javax.swing.tree.*;
import java.awt.*;

/**
 * A JTree that shows node descriptors (icon and coloured text), paints a status text when it has no
 * rows, and can tint rows with the colour {@link #getFileColorFor} gives.
 */
public class Tree extends JTree {
  private final StatusText myEmptyText = new StatusText(this);

  public Tree() {
    this(new DefaultTreeModel(new DefaultMutableTreeNode()));
  }

  public Tree(TreeNode root) {
    this(new DefaultTreeModel(root));
  }

  public Tree(TreeModel model) {
    super(model);
    setCellRenderer(new NodeRenderer());
    // a right click selects the row under it (unless it is selected already), before a popup shows
    addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent e) {
        if (!SwingUtilities.isRightMouseButton(e) && !e.isPopupTrigger()) return;
        TreePath path = getClosestPathForLocation(e.getX(), e.getY());
        Rectangle bounds = path == null ? null : getPathBounds(path);
        if (bounds != null && e.getY() >= bounds.y && e.getY() < bounds.y + bounds.height && !isPathSelected(path)) setSelectionPath(path);
      }
    });
    // row colours may have changed while the focus was elsewhere (in a dialog): all rows are painted again
    addFocusListener(new java.awt.event.FocusAdapter() {
      @Override
      public void focusGained(java.awt.event.FocusEvent e) {
        repaint();
      }
    });
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }

  public boolean isEmpty() {
    TreeModel model = getModel();
    if (model == null || model.getRoot() == null) return true;
    return !isRootVisible() && model.getChildCount(model.getRoot()) == 0;
  }

  /** The colour to tint the row of the given node's object with; none by default. */
  public Color getFileColorFor(Object object) {
    return null;
  }

  public boolean isFileColorsEnabled() {
    return false;
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isFileColorsEnabled() && isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      Rectangle clip = g.getClipBounds();
      for (int row = 0; row < getRowCount(); row++) {
        Rectangle bounds = getRowBounds(row);
        if (bounds == null || (clip != null && !clip.intersects(0, bounds.y, getWidth(), bounds.height))) continue;
        Object last = getPathForRow(row).getLastPathComponent();
        Object object = last instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)last).getUserObject() : last;
        Color color = getFileColorFor(object);
        if (color != null) {
          g.setColor(color);
          g.fillRect(0, bounds.y, getWidth(), bounds.height);
        }
      }
      boolean opaque = isOpaque();
      setOpaque(false);
      try {
        super.paintComponent(g);
      }
      finally {
        setOpaque(opaque);
      }
    }
    else {
      super.paintComponent(g);
    }
    if (isEmpty()) myEmptyText.paint(this, g);
  }

  /** Renders node descriptors: their icon and coloured fragments; other objects as text. */
  public static class NodeRenderer extends ColoredTreeCellRenderer {
    @Override
    public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      Object object = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : value;
      if (object instanceof PresentableNodeDescriptor) {
        PresentableNodeDescriptor descriptor = (PresentableNodeDescriptor)object;
        setIcon(descriptor.getPresentation().getIcon(expanded));
        java.util.List<PresentableNodeDescriptor.ColoredFragment> fragments = descriptor.getPresentation().getColoredText();
        if (fragments.isEmpty()) {
          append(String.valueOf(descriptor));
        }
        else {
          for (PresentableNodeDescriptor.ColoredFragment fragment : fragments) {
            SimpleTextAttributes attributes = fragment.getAttributes();
            if (selected && attributes != null && attributes.getFgColor() != null) {
              attributes = attributes.derive(attributes.getStyle(), getForeground(), null, null);
            }
            append(fragment.getText(), attributes);
          }
        }
        setToolTipText(descriptor.getPresentation().getTooltip());
      }
      else if (object instanceof NodeDescriptor) {
        NodeDescriptor descriptor = (NodeDescriptor)object;
        setIcon(expanded && descriptor.getOpenIcon() != null ? descriptor.getOpenIcon() : descriptor.getIcon());
        Color color = descriptor.getColor();
        append(String.valueOf(descriptor), color == null ? SimpleTextAttributes.REGULAR_ATTRIBUTES : new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, color));
      }
      else if (object != null) {
        append(object.toString());
      }
    }
  }
}
