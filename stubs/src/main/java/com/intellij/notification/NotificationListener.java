// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

/** Told when a link in a notification's content is clicked. */
public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
