// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import host.NotificationsManagerImpl;

/** Listeners of the notifications shown; Bus shows one. */
public interface Notifications {
  Topic<Notifications> TOPIC = new Topic<>("Notifications", Notifications.class);

  void notify(Notification notification);

  class Bus {
    public static void notify(Notification notification) {
      notify(notification, null);
    }

    /**
     * The host records the notification and shows it as its group says; then it is published on the
     * project's message bus (the application's without a project).
     */
    public static void notify(Notification notification, Project project) {
      NotificationsManagerImpl.getInstance().notify(notification, project);
      if (project != null && !project.isDisposed()) project.getMessageBus().syncPublisher(TOPIC).notify(notification);
      else ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).notify(notification);
    }
  }
}
