// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/** A message for the user, of a group; shown and logged by Notifications.Bus. */
public class Notification {
  /**
   * In this stub the expired flag only gates the whenExpired callbacks; the platform's
   * Notification also hides its balloon and tells the notifications manager when it expires.
   */
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private final NotificationListener myListener;
  private final List<Runnable> myWhenExpired = new ArrayList<>();
  private boolean myImportant;
  private volatile boolean myExpired;
  private final long myTimestamp = System.currentTimeMillis();

  public Notification(String groupDisplayId, String title, String content, NotificationType type) {
    this(groupDisplayId, title, content, type, null);
  }

  public Notification(String groupDisplayId, String title, String content, NotificationType type, NotificationListener listener) {
    myGroupId = groupDisplayId;
    myTitle = title == null ? "" : title;
    myContent = content == null ? "" : content;
    myType = type;
    myListener = listener;
  }

  public String getGroupId() {
    return myGroupId;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getContent() {
    return myContent;
  }

  public NotificationType getType() {
    return myType;
  }

  public NotificationListener getListener() {
    return myListener;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  public boolean isImportant() {
    return myImportant;
  }

  public Notification setImportant(boolean important) {
    myImportant = important;
    return this;
  }

  public boolean isExpired() {
    return myExpired;
  }

  /** Marks the notification as no longer current; its balloon closes. */
  public void expire() {
    List<Runnable> runnables;
    synchronized (this) {
      if (myExpired) return;
      myExpired = true;
      runnables = new ArrayList<>(myWhenExpired);
    }
    for (Runnable r : runnables) r.run();
  }

  public synchronized Notification whenExpired(Runnable runnable) {
    myWhenExpired.add(runnable);
    return this;
  }

  public void notify(Project project) {
    Notifications.Bus.notify(this, project);
  }

  @Override
  public String toString() {
    return myType + " [" + myGroupId + "] " + myTitle + ": " + myContent;
  }
}
