// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;

import javax.swing.JComponent;
import java.awt.Component;

/** Gives the data context of a Swing component: what it and the components around it provide. */
public abstract class DataManager {
  /** The client property under which a component's registered data provider is kept. */
  public static final String CLIENT_PROPERTY_DATA_PROVIDER = "DataProvider";

  public static DataManager getInstance() {
    return ApplicationManager.getApplication().getService(DataManager.class);
  }

  /** The context of the component that has the keyboard focus. */
  public abstract DataContext getDataContext();

  public abstract DataContext getDataContext(Component component);

  public abstract DataContext getDataContext(Component component, int x, int y);

  public static void registerDataProvider(JComponent component, DataProvider provider) {
    component.putClientProperty(CLIENT_PROPERTY_DATA_PROVIDER, provider);
  }

  public static DataProvider getDataProvider(JComponent component) {
    return (DataProvider)component.getClientProperty(CLIENT_PROPERTY_DATA_PROVIDER);
  }

  public static void removeDataProvider(JComponent component) {
    component.putClientProperty(CLIENT_PROPERTY_DATA_PROVIDER, null);
  }
}
