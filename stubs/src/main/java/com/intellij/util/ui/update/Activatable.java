// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.update;

/** Told when the component it watches becomes shown and hidden. */
public interface Activatable {
  void showNotify();

  void hideNotify();

  class Adapter implements Activatable {
    @Override
    public void showNotify() {
    }

    @Override
    public void hideNotify() {
    }
  }
}
