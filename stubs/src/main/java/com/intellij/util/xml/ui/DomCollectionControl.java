// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml.ui;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/** The controls of a model's collections; its icons are what the plug-in borrows. */
public class DomCollectionControl {
  public static final Icon ADD_ICON = IconLoader.getIcon("/general/add.png", DomCollectionControl.class);
  public static final Icon EDIT_ICON = IconLoader.getIcon("/actions/edit.png", DomCollectionControl.class);
  public static final Icon REMOVE_ICON = IconLoader.getIcon("/general/remove.png", DomCollectionControl.class);
}
