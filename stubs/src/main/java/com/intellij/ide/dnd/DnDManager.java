// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import javax.swing.*;
import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.*;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Registers drag sources and drop targets on Swing components over java.awt.dnd. A drag from a
 * source carries the source's object (under {@link DnDEventImpl#ourDataFlavor}, and as itself when
 * it is a Transferable); a target hears update() while the drag moves over it and drop() at the end.
 */
public class DnDManager {
  private static final DnDManager ourInstance = new DnDManager();
  private final Map<JComponent, DropTarget> myTargets = new IdentityHashMap<>();
  private final Map<JComponent, DragGestureRecognizer> mySources = new IdentityHashMap<>();

  public static DnDManager getInstance() {
    return ourInstance;
  }

  public void registerSource(DnDSource source, JComponent component) {
    if (GraphicsEnvironment.isHeadless()) return;
    DragSource dragSource = DragSource.getDefaultDragSource();
    DragGestureRecognizer recognizer = dragSource.createDefaultDragGestureRecognizer(component, DnDConstants.ACTION_COPY_OR_MOVE, dge -> {
      DnDAction action = DnDAction.fromId(dge.getDragAction());
      Point origin = dge.getDragOrigin();
      if (!source.canStartDragging(action, origin)) return;
      DnDDragStartBean bean = source.startDragging(action, origin);
      if (bean == null) return;
      Transferable transferable = transferableOf(bean.getAttachedObject());
      try {
        // The drag starts with no image, since createDraggedImage is never called here, unlike the
        // platform, which shows the image the source returns.
        dge.startDrag(null, transferable, new DragSourceAdapter() {
          @Override
          public void dragDropEnd(DragSourceDropEvent dsde) {
            source.dragDropEnd();
          }

          @Override
          public void dropActionChanged(DragSourceDragEvent dsde) {
            source.dropActionChanged(dsde.getGestureModifiers());
          }
        });
      }
      catch (InvalidDnDOperationException ignored) {
        // another drag is in progress
      }
    });
    synchronized (mySources) {
      mySources.put(component, recognizer);
    }
  }

  private static Transferable transferableOf(Object attached) {
    if (attached instanceof Transferable) return (Transferable)attached;
    return new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DnDEventImpl.ourDataFlavor};
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DnDEventImpl.ourDataFlavor.equals(flavor);
      }

      @Override
      public Object getTransferData(DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
        return attached;
      }
    };
  }

  public void unregisterSource(DnDSource source, JComponent component) {
    DragGestureRecognizer recognizer;
    synchronized (mySources) {
      recognizer = mySources.remove(component);
    }
    if (recognizer != null) recognizer.setComponent(null);
  }

  public void registerTarget(DnDTarget target, JComponent component) {
    if (GraphicsEnvironment.isHeadless()) return;
    DropTarget dropTarget = new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
      private DnDEventImpl myLastEvent;

      private DnDEventImpl event(DropTargetDragEvent e) {
        return new DnDEventImpl(DnDAction.fromId(e.getDropAction()), e.getTransferable(), component, e.getLocation());
      }

      private void update(DropTargetDragEvent e) {
        if (myLastEvent != null) myLastEvent.hideHighlighter();
        DnDEventImpl event = event(e);
        myLastEvent = event;
        boolean possible = target.update(event) || event.isDropPossible();
        if (possible) e.acceptDrag(e.getDropAction());
        else e.rejectDrag();
      }

      @Override
      public void dragEnter(DropTargetDragEvent e) {
        update(e);
      }

      @Override
      public void dragOver(DropTargetDragEvent e) {
        update(e);
      }

      @Override
      public void dropActionChanged(DropTargetDragEvent e) {
        update(e);
      }

      @Override
      public void dragExit(DropTargetEvent e) {
        if (myLastEvent != null) myLastEvent.hideHighlighter();
        myLastEvent = null;
        target.cleanUpOnLeave();
      }

      @Override
      public void drop(DropTargetDropEvent e) {
        if (myLastEvent != null) myLastEvent.hideHighlighter();
        myLastEvent = null;
        DnDEventImpl event = new DnDEventImpl(DnDAction.fromId(e.getDropAction()), e.getTransferable(), component, e.getLocation());
        if (!target.update(event) && !event.isDropPossible()) {
          e.rejectDrop();
          target.cleanUpOnLeave();
          return;
        }
        e.acceptDrop(e.getDropAction());
        try {
          target.drop(event);
          e.dropComplete(true);
        }
        finally {
          event.hideHighlighter();
          target.cleanUpOnLeave();
        }
      }
    }, true);
    synchronized (myTargets) {
      myTargets.put(component, dropTarget);
    }
  }

  public void unregisterTarget(DnDTarget target, JComponent component) {
    DropTarget dropTarget;
    synchronized (myTargets) {
      dropTarget = myTargets.remove(component);
    }
    if (dropTarget != null) component.setDropTarget(null);
  }
}
