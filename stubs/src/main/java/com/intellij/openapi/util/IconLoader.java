// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Loads icons from the class path; missing art is a blank 16x16 placeholder. */
public class IconLoader {
  private static final Map<String, Icon> ourCache = new ConcurrentHashMap<>();

  public static Icon getIcon(String path) {
    Icon icon = findIcon(path);
    return icon == null ? new Blank(16, 16) : icon;
  }

  public static Icon getIcon(String path, Class<?> aClass) {
    Icon icon = findIcon(path, aClass);
    return icon == null ? new Blank(16, 16) : icon;
  }

  /** The icon at a class path location, or null when there is none. */
  public static Icon findIcon(String path) {
    return findIcon(path, IconLoader.class);
  }

  public static Icon findIcon(String path, Class<?> aClass) {
    if (path == null) return null;
    return ourCache.computeIfAbsent(path, p -> {
      URL url = aClass.getResource(p.startsWith("/") ? p : "/" + p);
      return url == null ? null : new ImageIcon(url);
    });
  }

  public static Icon getDisabledIcon(Icon icon) {
    return icon;
  }

  /** The placeholder: draws nothing. */
  public static class Blank implements Icon {
    private final int myWidth;
    private final int myHeight;

    public Blank(int width, int height) {
      myWidth = width;
      myHeight = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return myWidth;
    }

    @Override
    public int getIconHeight() {
      return myHeight;
    }
  }
}
