// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/** Icons the host shows everywhere; blank placeholders unless the class path has the image. */
public interface PlatformIcons {
  Icon CLASS_ICON = IconLoader.getIcon("/nodes/class.png");
  Icon COPY_ICON = IconLoader.getIcon("/actions/copy.png");
  Icon FILE_ICON = IconLoader.getIcon("/fileTypes/text.png");
  Icon FOLDER_ICON = IconLoader.getIcon("/nodes/folder.png");
  Icon LIBRARY_ICON = IconLoader.getIcon("/nodes/ppLib.png");
  Icon PARAMETER_ICON = IconLoader.getIcon("/nodes/parameter.png");
  Icon PROPERTIES_ICON = IconLoader.getIcon("/actions/properties.png");
  Icon PROPERTY_ICON = IconLoader.getIcon("/nodes/property.png");
  Icon SHOW_SETTINGS_ICON = IconLoader.getIcon("/general/projectSettings.png");
  Icon SYNCHRONIZE_ICON = IconLoader.getIcon("/actions/sync.png");
}
