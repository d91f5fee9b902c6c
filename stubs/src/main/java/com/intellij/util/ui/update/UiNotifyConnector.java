// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/** Tells an {@link Activatable} when a component gets shown on screen and when it stops being shown. */
public class UiNotifyConnector implements Disposable, HierarchyListener {
  private Component myComponent;
  private Activatable myTarget;
  private boolean myShown;

  public UiNotifyConnector(Component component, Activatable target) {
    myComponent = component;
    myTarget = target;
    component.addHierarchyListener(this);
    if (component.isShowing()) showNotify();
  }

  @Override
  public void hierarchyChanged(HierarchyEvent e) {
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || myComponent == null) return;
    Runnable runnable = () -> {
      if (myComponent == null) return;
      if (myComponent.isShowing()) showNotify();
      else hideNotify();
    };
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  protected void showNotify() {
    if (myShown) return;
    myShown = true;
    myTarget.showNotify();
  }

  protected void hideNotify() {
    if (!myShown) return;
    myShown = false;
    myTarget.hideNotify();
  }

  @Override
  public void dispose() {
    if (myComponent == null) return;
    myComponent.removeHierarchyListener(this);
    myComponent = null;
    myTarget = null;
  }
}
