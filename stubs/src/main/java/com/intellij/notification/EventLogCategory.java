// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

/** A category of the event log, taking the notification groups it accepts (the eventLogCategory extension point). */
public abstract class EventLogCategory {
  private final String myDisplayName;

  protected EventLogCategory(String displayName) {
    myDisplayName = displayName;
  }

  public final String getDisplayName() {
    return myDisplayName;
  }

  public abstract boolean acceptsNotification(String groupId);
}
