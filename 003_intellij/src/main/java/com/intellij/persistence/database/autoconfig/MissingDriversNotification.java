/*
 * A warning notice bound to one project (or none), a set of data sources and the set of drivers
 * they still need. The project constructor works out the drivers from the data sources, the
 * driver-only constructor has neither project nor data sources, and both go through the private
 * constructor that attaches the link listener. Activating the link calls fetchDrivers, which hands
 * one shared refresh step to each driver's download, or runs it at once when no driver is missing.
 */
package com.intellij.persistence.database.autoconfig;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells that data sources (or one driver) lack their driver files. The link in the message gets
 * the files of each driver concerned, then the data sources' tables are loaded; the notice then
 * expires.
 */
public class MissingDriversNotification extends Notification {
  /**
   * Null only for the driver-only form; its refresh step then does nothing, so that form just
   * fetches the one driver.
   */
  @Nullable private final Project myProject;
  private final Set<LocalDataSource> myDataSources;
  private final Set<DatabaseDriver> myDrivers;

  public MissingDriversNotification(@NotNull DatabaseDriver driver, String groupId, String title, String content) {
    this(null, Collections.<LocalDataSource>emptySet(), Collections.singleton(driver), groupId, title, content);
  }

  public MissingDriversNotification(@NotNull Project project,
                                    @NotNull Collection<LocalDataSource> dataSources,
                                    String groupId,
                                    String title,
                                    String content) {
    // Drivers are derived here, so only data sources whose driver is known and not yet downloaded
    // add to the set; if all are present the set is empty.
    this(project, dataSources, driversOf(dataSources), groupId, title, content);
  }

  private MissingDriversNotification(@Nullable Project project,
                                     Collection<LocalDataSource> dataSources,
                                     Collection<DatabaseDriver> drivers,
                                     String groupId,
                                     String title,
                                     String content) {
    // Only ACTIVATED events (clicks) act, not hover enter or exit; the cast holds because this
    // listener is built for this very notice.
    super(groupId, title, content, NotificationType.WARNING, new NotificationListener() {
      public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          ((MissingDriversNotification)notification).fetchDrivers();
        }
      }
    });
    myProject = project;
    // The LinkedHashSet copies drop duplicates, keep the caller's order, which is the order the
    // downloads start in, and are not changed by later edits to the caller's collections.
    myDataSources = new LinkedHashSet<LocalDataSource>(dataSources);
    myDrivers = new LinkedHashSet<DatabaseDriver>(drivers);
  }

  /**
   * Example: data sources using drivers A, A and B, where B is downloaded, plus one with no
   * driver, give {A}.
   */
  private static Collection<DatabaseDriver> driversOf(Collection<LocalDataSource> dataSources) {
    final Set<DatabaseDriver> drivers = new LinkedHashSet<DatabaseDriver>();
    for (LocalDataSource dataSource : dataSources) {
      final DatabaseDriver driver = dataSource.getDatabaseDriver();
      if (driver != null && !driver.isDownloaded()) drivers.add(driver);
    }
    return drivers;
  }

  /**
   * The data sources that wait for their drivers.
   */
  @NotNull
  public Set<LocalDataSource> getDataSources() {
    return myDataSources;
  }

  private void fetchDrivers() {
    expire();
    final Runnable refresh = new Runnable() {
      public void run() {
        // The project is checked when the step runs, not when it is built, so a project closed in
        // the meantime is skipped.
        if (myProject != null && !myProject.isDisposed()) {
          DataSourceConfigUtil.refreshTablesInBackground(myProject, myDataSources);
        }
      }
    };
    // Nothing to download, so the tables are refreshed straight away.
    if (myDrivers.isEmpty()) {
      refresh.run();
      return;
    }
    // The same refresh step goes to every download; with two drivers it is handed over twice.
    for (DatabaseDriver driver : myDrivers) {
      driver.downloadDriver(null, refresh);
    }
  }
}
