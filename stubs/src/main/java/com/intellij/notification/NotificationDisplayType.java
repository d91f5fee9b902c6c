// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

/** How a group's notifications show: as a balloon that hides by itself, one that stays, or only in the event log. */
public enum NotificationDisplayType {
  NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW
}
