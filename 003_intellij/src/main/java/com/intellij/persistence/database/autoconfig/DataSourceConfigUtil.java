/*
 * Static helpers that turn detected DataSourceInfo settings into LocalDataSource objects
 * registered with the project's DataSourceManagerEx, reload their metadata, and warn about driver
 * files that are missing. For every list of variants in the info, only the first entry is used.
 * Creation fills a blank LocalDataSource through convertToLocalDataSource; the update path changes
 * the URL, user and password of a data source with the same name and reports which infos still
 * cannot connect. The driver helpers gather distinct drivers from data sources with no classpath
 * and post one notification for each driver whose files are not downloaded.
 */
package com.intellij.persistence.database.autoconfig;

import com.intellij.j2ee.openapi.ex.DataSourceManagerEx;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.download.DownloadableFileService;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.util.download.DownloadableFileSetVersions;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DataSourceConfigUtil {
  private DataSourceConfigUtil() {
  }

  @NotNull
  public static DownloadableFileSetVersions<DownloadableFileSetDescription> getDriverVersionsFetcher() {
    // The version list is read from a bundled XML resource under the "jdbc-drivers" id.
    return DownloadableFileService.getInstance().createFileSetVersions("jdbc-drivers", DataSourceConfigUtil.class.getResource("/resources/jdbc-drivers.xml"));
  }

  @NotNull
  public static LocalDataSource createOrUpdateExistingDataSource(@NotNull Project project, DataSourceInfoProvider.DataSourceInfo info, boolean updateExisting) {
    final DataSourceManagerEx dataSourceManager = DataSourceManagerEx.getInstanceEx(project);
    // With updateExisting false, a new data source is always built, even if one with the same name
    // exists.
    final DataSource existingDataSource = updateExisting ? dataSourceManager.getDataSourceByName(info.getName()): null;
    // An existing data source that is not local is not reused; a fresh local one is created and
    // registered instead.
    final LocalDataSource dataSource = existingDataSource instanceof LocalDataSource? (LocalDataSource)existingDataSource : newDataSource();
    convertToLocalDataSource(info, dataSource);

    dataSource.init();
    if (dataSource.getDatabaseDriver() == null) {
      dataSource.autoCreateDriver();
    }
    // Reference comparison: only a newly created data source is added, so a reused one is not
    // registered twice.
    if (dataSource != existingDataSource) {
      dataSourceManager.addDataSource(dataSource);
    }
    // The returned tool window is not used here.
    DatabaseView.getDatabaseToolWindow(project);
    return dataSource;
  }

  /**
   * Returns the pairs that still need attention: no data source with that name, a non-local one,
   * or a local one that cannot connect after the update.
   */
  public static Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> updateExistingDataSources(Project project, Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> newInfos) {
    final DataSourceManagerEx dataSourceManager = DataSourceManagerEx.getInstanceEx(project);
    final Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> idsToShow =
      new ArrayList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>>();
    for (Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo> info : newInfos) {
      final DataSourceInfoProvider.DataSourceInfo dataSourceInfo = info.getSecond();
      final DataSource existing = dataSourceManager.getDataSourceByName(dataSourceInfo.getName());
      if (existing instanceof LocalDataSource) {
        final LocalDataSource dataSource = (LocalDataSource)existing;
        // Unlike convertToLocalDataSource, an empty variant list gives null here, not "", and the
        // driver class and jars are left as they were.
        dataSource.setUrl(ContainerUtil.getFirstItem(dataSourceInfo.getUrlVariants()));
        dataSource.setUsername(ContainerUtil.getFirstItem(dataSourceInfo.getUserNameVariants()));
        dataSource.setPassword(ContainerUtil.getFirstItem(dataSourceInfo.getPasswordVariants()));
        if (!DbImplUtil.canConnectTo(dataSource)) {
          idsToShow.add(info);
        }
      }
      else { // no such datasource or it's remote
        idsToShow.add(info);
      }
    }
    return idsToShow;
  }

  public static LocalDataSource convertToLocalDataSource(DataSourceInfoProvider.DataSourceInfo ids) {
    return convertToLocalDataSource(ids, newDataSource());
  }

  @NotNull
  private static LocalDataSource newDataSource() {
    // All fields start as null; convertToLocalDataSource fills in the name, driver, URL and
    // credentials.
    return new LocalDataSource(null, null, null, null, null);
  }

  private static LocalDataSource convertToLocalDataSource(DataSourceInfoProvider.DataSourceInfo ids, LocalDataSource dataSource) {
    dataSource.setName(ids.getName());
    // An empty variant list gives "" rather than null for these four fields.
    dataSource.setDriverClass(ContainerUtil.getFirstItem(ids.getDriverVariants(), ""));
    dataSource.setUrl(ContainerUtil.getFirstItem(ids.getUrlVariants(), ""));
    dataSource.setUsername(ContainerUtil.getFirstItem(ids.getUserNameVariants(), ""));
    dataSource.setPassword(ContainerUtil.getFirstItem(ids.getPasswordVariants(), ""));
    // No default here: with no jar variants, the classpath of the data source is left untouched.
    final String classpathLocations = ContainerUtil.getFirstItem(ids.getDriverJarsVariants());
    if (classpathLocations != null) {
      // Splits on the platform path separator, so "a.jar:b.jar" on Unix gives two paths, each
      // turned into a URL and expanded into classpath elements.
      final String[] classpathElements = classpathLocations.split(File.pathSeparator);
      final List<SimpleClasspathElement> elements = new ArrayList<SimpleClasspathElement>();
      for (String element : classpathElements) {
        elements.addAll(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(element)));
      }
      dataSource.setClasspathElements(elements);
    }
    return dataSource;
  }

  public static void refreshTablesInBackground(final Project project, final Collection<? extends LocalDataSource> dataSources) {
    for (LocalDataSource dataSource : dataSources) {
      // Data sources that cannot connect are skipped; the others get a full load through
      // LoaderContext.loadAll.
      if (DbImplUtil.canConnectTo(dataSource)) {
        DataSourceUiUtil.refreshDatasource(project, true, false, LoaderContext.loadAll(dataSource));
      }
    }
  }

  public static void detectDriverAndRefresh(@NotNull Project project) {
  }

  public static void detectDriverAndRefresh(@NotNull Project project, @NotNull Collection<? extends LocalDataSource> dataSources) {
    // A LinkedHashSet keeps each driver once, in first-seen order, so several data sources sharing
    // a driver lead to one notification.
    final Set<DatabaseDriver> driversToDownload = new LinkedHashSet<DatabaseDriver>();
    for (LocalDataSource uds : dataSources) {
      if (uds.getClasspathElements().isEmpty()) {
        driversToDownload.add(uds.getDatabaseDriver());
      }
    }
    for (DatabaseDriver driver : driversToDownload) {
      detectDriverAndRefresh(project, driver);
    }
  }

  public static void detectDriverAndRefresh(@NotNull final Project project, @NotNull final DatabaseDriver driver) {
    // Drivers whose files are already downloaded produce no notification.
    if (!driver.isDownloaded()) {
      final String message =
        "<html><body><font face=\"verdana\">\n<font size=\"3\">Database driver " + driver.getName() + " is updated, but some<br>\n" +
        "additional driver files are required for " + ApplicationNamesInfo.getInstance().getProductName() + "<br>\n" +
        "to connect to the database<br>\n" +
        "<a href=\"create\">Download files</a><br>\n" +
        "</font></font></body></html>";
      final MissingDriversNotification notification = new MissingDriversNotification(driver, "Data Source Manager", "Driver Files Required", message);
      // The notification is posted for the given project.
      Notifications.Bus.notify(notification, project);
    }
  }

}
