// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * The data context of a component asks the component and then each parent in turn (crossing from a
 * window to its owner) for the data: components that are DataProviders or TypeSafeDataProviders, or
 * that have a provider registered. The project falls back to the one open project.
 */
public class DataManagerImpl extends DataManager {
  @Override
  public DataContext getDataContext() {
    return new MyDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
  }

  @Override
  public DataContext getDataContext(Component component) {
    return new MyDataContext(component);
  }

  @Override
  public DataContext getDataContext(Component component, int x, int y) {
    Component deepest = component == null ? null : SwingUtilities.getDeepestComponentAt(component, x, y);
    return new MyDataContext(deepest != null ? deepest : component);
  }

  /** Asks the component and its ancestors, nearest first. */
  public static Object getDataFromHierarchy(Component component, String dataId) {
    for (Component c = component; c != null; c = c instanceof Window ? ((Window)c).getOwner() : c.getParent()) {
      Object data = getDataFromComponent(c, dataId);
      if (data != null) return data;
    }
    return null;
  }

  private static Object getDataFromComponent(Component c, String dataId) {
    if (c instanceof JComponent) {
      DataProvider registered = getDataProvider((JComponent)c);
      if (registered != null) {
        Object data = registered.getData(dataId);
        if (data != null) return data;
      }
    }
    if (c instanceof DataProvider) {
      Object data = ((DataProvider)c).getData(dataId);
      if (data != null) return data;
    }
    if (c instanceof TypeSafeDataProvider) {
      return new TypeSafeDataProviderAdapter((TypeSafeDataProvider)c).getData(dataId);
    }
    return null;
  }

  public static class MyDataContext implements DataContext {
    private final Component myComponent;

    public MyDataContext(Component component) {
      myComponent = component;
    }

    @Override
    public Object getData(String dataId) {
      if (PlatformDataKeys.CONTEXT_COMPONENT.is(dataId)) return myComponent;
      Object data = getDataFromHierarchy(myComponent, dataId);
      if (data == null && CommonDataKeys.PROJECT.is(dataId)) {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects.length == 1) return projects[0];
      }
      return data;
    }

    @Override
    public String toString() {
      return "component=" + myComponent;
    }
  }
}
