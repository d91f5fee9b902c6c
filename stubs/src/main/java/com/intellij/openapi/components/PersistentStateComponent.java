// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components;

/**
 * A component or service whose state the host keeps: loadState is called once it is created, with the
 * state read from its @State storage, and getState is written back when the host saves. The state is
 * a JDOM Element or a bean.
 */
public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  /** Called instead of loadState when the storage holds nothing for the component. */
  default void noStateLoaded() {
  }
}
