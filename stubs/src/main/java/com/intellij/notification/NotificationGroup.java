// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A kind of notification, with the way it is shown; groups are known by their display id. */
public class NotificationGroup {
  private static final Map<String, NotificationGroup> ourGroups = new ConcurrentHashMap<>();

  private final String myDisplayId;
  private final NotificationDisplayType myDisplayType;
  private final String myToolWindowId;

  /**
   * The logByDefault argument is ignored in this stub, while the platform's NotificationGroup
   * keeps it and reports it through isLogByDefault.
   */
  public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault) {
    this(displayId, displayType, logByDefault, null);
  }

  public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault, String toolWindowId) {
    myDisplayId = displayId;
    myDisplayType = displayType;
    myToolWindowId = toolWindowId;
    ourGroups.put(displayId, this);
  }

  public static NotificationGroup balloonGroup(String displayId) {
    return new NotificationGroup(displayId, NotificationDisplayType.BALLOON, true);
  }

  public static NotificationGroup logOnlyGroup(String displayId) {
    return new NotificationGroup(displayId, NotificationDisplayType.NONE, true);
  }

  public static NotificationGroup toolWindowGroup(String displayId, String toolWindowId) {
    return new NotificationGroup(displayId, NotificationDisplayType.TOOL_WINDOW, true, toolWindowId);
  }

  /** The group with this display id, if one was made. */
  public static NotificationGroup findRegisteredGroup(String displayId) {
    return displayId == null ? null : ourGroups.get(displayId);
  }

  public String getDisplayId() {
    return myDisplayId;
  }

  public NotificationDisplayType getDisplayType() {
    return myDisplayType;
  }

  public String getToolWindowId() {
    return myToolWindowId;
  }

  public Notification createNotification(String content, NotificationType type) {
    return createNotification("", content, type, null);
  }

  public Notification createNotification(String content, com.intellij.openapi.ui.MessageType type) {
    return createNotification(content, type.toNotificationType());
  }

  public Notification createNotification(String title, String content, NotificationType type, NotificationListener listener) {
    return new Notification(myDisplayId, title, content, type, listener);
  }
}
