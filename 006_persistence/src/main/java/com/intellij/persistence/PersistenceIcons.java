package com.intellij.persistence;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * The persistence support's icons. The art is not shipped, so each name is a blank placeholder
 * unless an image lies at its path on the class path.
 */
public class PersistenceIcons {
  private static Icon load(String path) {
    return IconLoader.getIcon(path, PersistenceIcons.class);
  }

  public static final Icon OVR_EMBEDDED_ATTRIBUTE = load("/icons/persistence/embeddedAttributeOverlay.png");
  public static final Icon OVR_INHERITED_ATTRIBUTE = load("/icons/persistence/inheritedAttributeOverlay.png");
}
