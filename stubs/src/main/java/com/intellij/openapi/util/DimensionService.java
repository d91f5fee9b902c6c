// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import com.intellij.openapi.project.Project;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

/** Remembers window sizes and locations by key for the session. */
public class DimensionService {
  private static final DimensionService ourInstance = new DimensionService();
  private final Map<String, Dimension> mySizes = new HashMap<>();
  private final Map<String, Point> myLocations = new HashMap<>();

  public static DimensionService getInstance() {
    return ourInstance;
  }

  public synchronized Dimension getSize(String key) {
    Dimension size = mySizes.get(key);
    return size == null ? null : new Dimension(size);
  }

  /**
   * Ignores the project, and sizes last only for this run; the platform's service saves them
   * across restarts and uses the project to pick the screen.
   */
  public Dimension getSize(String key, Project project) {
    return getSize(key);
  }

  public synchronized void setSize(String key, Dimension size) {
    if (size == null) mySizes.remove(key);
    else mySizes.put(key, new Dimension(size));
  }

  public void setSize(String key, Dimension size, Project project) {
    setSize(key, size);
  }

  public synchronized Point getLocation(String key) {
    Point p = myLocations.get(key);
    return p == null ? null : new Point(p);
  }

  public Point getLocation(String key, Project project) {
    return getLocation(key);
  }

  public synchronized void setLocation(String key, Point location) {
    if (location == null) myLocations.remove(key);
    else myLocations.put(key, new Point(location));
  }

  public void setLocation(String key, Point location, Project project) {
    setLocation(key, location);
  }
}
