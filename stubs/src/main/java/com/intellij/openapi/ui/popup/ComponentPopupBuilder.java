// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.project.Project;

/** Makes a popup around a component. */
public interface ComponentPopupBuilder {
  ComponentPopupBuilder setTitle(String title);

  ComponentPopupBuilder setResizable(boolean resizable);

  ComponentPopupBuilder setMovable(boolean movable);

  ComponentPopupBuilder setRequestFocus(boolean requestFocus);

  ComponentPopupBuilder setFocusable(boolean focusable);

  ComponentPopupBuilder setModalContext(boolean modal);

  ComponentPopupBuilder setCancelOnClickOutside(boolean cancel);

  ComponentPopupBuilder setCancelKeyEnabled(boolean enabled);

  ComponentPopupBuilder setDimensionServiceKey(Project project, String key, boolean useForXYLocation);

  ComponentPopupBuilder addListener(JBPopupListener listener);

  JBPopup createPopup();
}
