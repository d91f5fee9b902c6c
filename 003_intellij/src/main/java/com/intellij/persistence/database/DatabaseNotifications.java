/*
 * Declares the three notification groups used by database code and an event-log category that
 * claims them. One group shows balloons and the other two only write to the log.
 */
package com.intellij.persistence.database;

import com.intellij.notification.EventLogCategory;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.util.Comparing;

import org.jetbrains.annotations.NotNull;

public interface DatabaseNotifications {
  NotificationGroup DATABASE_VIEW_GROUP =
    NotificationGroup.balloonGroup("Database view");
  static final NotificationGroup REFACTORING_GROUP =
    NotificationGroup.logOnlyGroup("Database refactoring log");
  NotificationGroup TABLE_EDITOR_GROUP =
    NotificationGroup.logOnlyGroup("Database editor log");

  class Category extends EventLogCategory {

    public Category() {
      super("Database");
    }

    /**
     * Accepts a group id only when it equals one of the three groups' display ids, so other
     * notifications stay out of this category.
     */
    @Override
    public boolean acceptsNotification(@NotNull String groupId) {
      return Comparing.equal(groupId, DATABASE_VIEW_GROUP.getDisplayId()) ||
             Comparing.equal(groupId, REFACTORING_GROUP.getDisplayId()) ||
             Comparing.equal(groupId, TABLE_EDITOR_GROUP.getDisplayId());
    }
  }
}
