// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.util.ArrayList;
import java.util.List;

/** A settings page that keeps its own modified flag and tells listeners when it changes. */
public abstract class BaseConfigurableWithChangeSupport implements Configurable {
  private boolean myModified;
  private final List<ChangeListener> myListeners = new ArrayList<>();

  @Override
  public boolean isModified() {
    return myModified;
  }

  public void setModified(boolean modified) {
    myModified = modified;
    fireStateChanged();
  }

  public void addChangeListener(ChangeListener listener) {
    myListeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener) {
    myListeners.remove(listener);
  }

  public void fireStateChanged() {
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : new ArrayList<>(myListeners)) listener.stateChanged(event);
  }
}
