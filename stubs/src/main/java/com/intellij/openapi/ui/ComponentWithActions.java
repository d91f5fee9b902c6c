// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.ActionGroup;

import javax.swing.JComponent;

/** A component with the toolbar actions, search component and focus target that a content tab shows. */
public interface ComponentWithActions {
  ActionGroup getToolbarActions();

  JComponent getSearchComponent();

  String getToolbarPlace();

  JComponent getToolbarContextComponent();

  JComponent getComponent();

  boolean isContentBuiltIn();

  class Impl implements ComponentWithActions {
    private final ActionGroup myToolbar;
    private final String myToolbarPlace;
    private final JComponent myToolbarContext;
    private final JComponent mySearchComponent;
    private final JComponent myComponent;

    public Impl(ActionGroup toolbar, String toolbarPlace, JComponent toolbarContext, JComponent searchComponent, JComponent component) {
      myToolbar = toolbar;
      myToolbarPlace = toolbarPlace;
      myToolbarContext = toolbarContext;
      mySearchComponent = searchComponent;
      myComponent = component;
    }

    public Impl(JComponent component) {
      this(null, null, null, null, component);
    }

    @Override public ActionGroup getToolbarActions() { return myToolbar; }
    @Override public JComponent getSearchComponent() { return mySearchComponent; }
    @Override public String getToolbarPlace() { return myToolbarPlace; }
    @Override public JComponent getToolbarContextComponent() { return myToolbarContext; }
    @Override public JComponent getComponent() { return myComponent; }
    @Override public boolean isContentBuiltIn() { return myToolbar == null; }
  }
}
