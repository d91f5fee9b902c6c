// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names a colour of the editor (not of a kind of text). */
public final class ColorKey implements Comparable<ColorKey> {
  private static final Map<String, ColorKey> ourRegistry = new ConcurrentHashMap<>();

  private final String myExternalName;
  private Color myDefaultColor;

  private ColorKey(String externalName) {
    myExternalName = externalName;
  }

  public static ColorKey find(String externalName) {
    return ourRegistry.computeIfAbsent(externalName, ColorKey::new);
  }

  public static ColorKey createColorKey(String externalName) {
    return find(externalName);
  }

  public static ColorKey createColorKey(String externalName, Color defaultColor) {
    ColorKey key = find(externalName);
    if (key.myDefaultColor == null) key.myDefaultColor = defaultColor;
    return key;
  }

  public String getExternalName() {
    return myExternalName;
  }

  public Color getDefaultColor() {
    return myDefaultColor;
  }

  @Override
  public int compareTo(ColorKey o) {
    return myExternalName.compareTo(o.myExternalName);
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
