// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

public enum NotificationType {
  INFORMATION, WARNING, ERROR
}
