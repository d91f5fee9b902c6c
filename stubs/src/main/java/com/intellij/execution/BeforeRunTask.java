// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import com.intellij.openapi.util.Key;

/** A step run before a configuration (such as a build); it can be switched off. */
public abstract class BeforeRunTask<T extends BeforeRunTask> implements Cloneable {
  protected final Key<T> myProviderId;
  private boolean myIsEnabled;

  protected BeforeRunTask(Key<T> providerId) {
    myProviderId = providerId;
  }

  public final Key<T> getProviderId() {
    return myProviderId;
  }

  public boolean isEnabled() {
    return myIsEnabled;
  }

  public void setEnabled(boolean isEnabled) {
    myIsEnabled = isEnabled;
  }
}
