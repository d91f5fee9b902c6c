// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
  void beforeShown(LightweightWindowEvent event);

  void onClosed(LightweightWindowEvent event);
}
