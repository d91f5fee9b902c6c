// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jdom.Element;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Named string values kept for the application or for a project (in its workspace file), saved
 * with the other states of the host.
 */
public abstract class PropertiesComponent implements PersistentStateComponent<Element> {
  private static final Map<ComponentManager, PropertiesComponent> ourInstances = new WeakHashMap<>();
  private final Map<String, String> myValues = new TreeMap<>();

  public static PropertiesComponent getInstance(Project project) {
    return instanceFor(project, true);
  }

  public static PropertiesComponent getInstance() {
    return instanceFor(ApplicationManager.getApplication(), false);
  }

  /**
   * The instance is kept in a weak map keyed by the application or project, and its state is
   * loaded only when that key is a host.ComponentManagerImpl. In the platform, the component is a
   * registered service whose state the platform's store loads.
   */
  private static PropertiesComponent instanceFor(ComponentManager area, boolean project) {
    PropertiesComponent component;
    boolean created = false;
    synchronized (ourInstances) {
      component = ourInstances.get(area);
      if (component == null) {
        component = project ? new ProjectProperties() : new ApplicationProperties();
        ourInstances.put(area, component);
        created = true;
      }
    }
    if (created && area instanceof host.ComponentManagerImpl) ((host.ComponentManagerImpl)area).getStateStore().initComponent(component);
    return component;
  }

  public synchronized String getValue(String name) {
    return myValues.get(name);
  }

  public String getValue(String name, String defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : value;
  }

  public synchronized void setValue(String name, String value) {
    if (value == null) myValues.remove(name);
    else myValues.put(name, value);
  }

  public void setValue(String name, String value, String defaultValue) {
    setValue(name, value == null || value.equals(defaultValue) ? null : value);
  }

  public void setValue(String name, boolean value) {
    setValue(name, String.valueOf(value));
  }

  public synchronized void unsetValue(String name) {
    myValues.remove(name);
  }

  public synchronized boolean isValueSet(String name) {
    return myValues.containsKey(name);
  }

  public boolean isTrueValue(String name) {
    return Boolean.parseBoolean(getValue(name));
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    return isValueSet(name) ? isTrueValue(name) : defaultValue;
  }

  public int getInt(String name, int defaultValue) {
    try {
      String value = getValue(name);
      return value == null ? defaultValue : Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public float getFloat(String name, float defaultValue) {
    try {
      String value = getValue(name);
      return value == null ? defaultValue : Float.parseFloat(value);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public int getOrInitInt(String name, int defaultValue) {
    return getInt(name, defaultValue);
  }

  @Override
  public synchronized Element getState() {
    Element state = new Element("state");
    for (Map.Entry<String, String> entry : myValues.entrySet()) {
      state.addContent(new Element("property").setAttribute("name", entry.getKey()).setAttribute("value", entry.getValue()));
    }
    return state;
  }

  @Override
  public synchronized void loadState(Element state) {
    myValues.clear();
    for (Object o : state.getChildren("property")) {
      Element property = (Element)o;
      String name = property.getAttributeValue("name");
      String value = property.getAttributeValue("value");
      if (name != null && value != null) myValues.put(name, value);
    }
  }

  @State(name = "PropertiesComponent", storages = @Storage(file = "$WORKSPACE_FILE$"))
  static final class ProjectProperties extends PropertiesComponent {
  }

  @State(name = "PropertiesComponent", storages = @Storage(file = "$APP_CONFIG$/other.xml"))
  static final class ApplicationProperties extends PropertiesComponent {
  }
}
