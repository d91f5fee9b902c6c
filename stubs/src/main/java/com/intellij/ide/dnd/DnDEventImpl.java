// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import com.intellij.ui.awt.RelativeRectangle;

import javax.swing.*;
import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/** A drag event made by the {@link DnDManager}; it paints the target's highlighting over the window. */
public class DnDEventImpl implements DnDEvent {
  /** The flavor under which a drag started in this program carries its source's object. */
  public static final DataFlavor ourDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "DnD event data");

  private final DnDAction myAction;
  private final Transferable myTransferable;
  private final Component myComponent;
  private final Point myPoint;
  private boolean myDropPossible;
  private String myExpectedDropResult;
  private JComponent myHighlighter;

  public DnDEventImpl(DnDAction action, Transferable transferable, Component component, Point point) {
    myAction = action;
    myTransferable = transferable;
    myComponent = component;
    myPoint = point;
  }

  @Override
  public DnDAction getAction() {
    return myAction;
  }

  @Override
  public Object getAttachedObject() {
    if (myTransferable != null && myTransferable.isDataFlavorSupported(ourDataFlavor)) {
      try {
        return myTransferable.getTransferData(ourDataFlavor);
      }
      catch (Exception e) {
        return null;
      }
    }
    return myTransferable;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return myTransferable != null && myTransferable.isDataFlavorSupported(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) {
    try {
      return myTransferable == null ? null : myTransferable.getTransferData(flavor);
    }
    catch (Exception e) {
      return null;
    }
  }

  @Override
  public Point getPoint() {
    return new Point(myPoint);
  }

  @Override
  public Point getPointOn(Component component) {
    return SwingUtilities.convertPoint(myComponent, myPoint, component);
  }

  @Override
  public Component getCurrentOverComponent() {
    return myComponent;
  }

  @Override
  public boolean isDropPossible() {
    return myDropPossible;
  }

  @Override
  public void setDropPossible(boolean possible) {
    myDropPossible = possible;
  }

  @Override
  public void setDropPossible(boolean possible, String expectedDropResult) {
    myDropPossible = possible;
    myExpectedDropResult = expectedDropResult;
  }

  @Override
  public String getExpectedDropResult() {
    return myExpectedDropResult;
  }

  @Override
  public void setHighlighting(RelativeRectangle rectangle, int highlightingType) {
    hideHighlighter();
    JRootPane rootPane = SwingUtilities.getRootPane(rectangle.getComponent());
    if (rootPane == null) return;
    JLayeredPane layeredPane = rootPane.getLayeredPane();
    // Only the filled-rectangle bit is read, so every other highlighting type gets a plain
    // outline, unlike the platform, which draws a distinct highlighter for each kind.
    boolean filled = (highlightingType & DropTargetHighlightingType.FILLED_RECTANGLE) != 0;
    myHighlighter = new JComponent() {
      @Override
      protected void paintComponent(Graphics g) {
        g.setColor(new Color(0x4a90d9));
        if (filled) {
          g.setColor(new Color(0x4a, 0x90, 0xd9, 60));
          g.fillRect(0, 0, getWidth(), getHeight());
        }
        else {
          g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
      }
    };
    myHighlighter.setBounds(rectangle.getRectangleOn(layeredPane));
    layeredPane.add(myHighlighter, JLayeredPane.DRAG_LAYER);
    layeredPane.repaint();
  }

  @Override
  public void hideHighlighter() {
    if (myHighlighter != null && myHighlighter.getParent() != null) {
      Container parent = myHighlighter.getParent();
      parent.remove(myHighlighter);
      parent.repaint();
    }
    myHighlighter = null;
  }

  JComponent getHighlighter() {
    return myHighlighter;
  }

  @Override
  public boolean delegateUpdateTo(DnDTarget target) {
    return target.update(this);
  }

  @Override
  public void delegateDropTo(DnDTarget target) {
    target.drop(this);
  }
}
