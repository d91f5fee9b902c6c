// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

public abstract class JBPopupAdapter implements JBPopupListener {
  @Override
  public void beforeShown(LightweightWindowEvent event) {
  }

  @Override
  public void onClosed(LightweightWindowEvent event) {
  }
}
