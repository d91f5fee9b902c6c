/*
 * Builds LocalDataSource entries from DataSourceInfo descriptions and registers them with the
 * project's DataSourceManagerEx, either as new entries or by overwriting a same-named local one.
 * The conversion takes the first item of each variant list (driver class, URL, user, password,
 * driver jars). It splits the jar entry on the platform path separator into VFS URLs for the
 * classpath. Other helpers push URL and credentials into already registered sources and collect
 * the ones that are absent or fail a connection test. They also refresh table metadata for
 * connectable sources and post one notification per distinct driver whose files are not
 * downloaded.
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
import com.intellij.persistence.DataSourceInfoProvider.DataSourceInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.psi.PsiElement;
import com.intellij.util.download.DownloadableFileService;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.util.download.DownloadableFileSetVersions;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import static com.intellij.util.containers.ContainerUtil.getFirstItem;

public class DataSourceConfigUtil {
  private DataSourceConfigUtil() {
  }

  @NotNull
  public static DownloadableFileSetVersions<DownloadableFileSetDescription> getDriverVersionsFetcher() {
    // Versions are described by the jdbc-drivers.xml resource found through this class's loader,
    // registered under the file-set id jdbc-drivers.
    return DownloadableFileService.getInstance().createFileSetVersions("jdbc-drivers", DataSourceConfigUtil.class.getResource("/resources/jdbc-drivers.xml"));
  }

  @NotNull
  public static LocalDataSource createOrUpdateExistingDataSource(@NotNull Project project, DataSourceInfo dataSource, boolean update) {
    DataSourceManagerEx manager = DataSourceManagerEx.getInstanceEx(project);
    // With update false the lookup is skipped, so a fresh source is built even when one with the
    // same name is already registered.
    final DataSource existing = update ? manager.getDataSourceByName(dataSource.getName()) : null;
    // A same-named data source that is not a LocalDataSource is not reused; a new instance is
    // created instead.
    final LocalDataSource localDataSource = existing instanceof LocalDataSource ? (LocalDataSource)existing : newDataSource();
    final LocalDataSource newDataSource = convertToLocalDataSource(dataSource, localDataSource);
    // init runs only after every field has been copied in, and the driver check comes after it;
    // autoCreateDriver is used only when no driver ended up attached.
    newDataSource.init();
    if (newDataSource.getDatabaseDriver() == null) {
      newDataSource.autoCreateDriver();
    }
    // The conversion mutates and returns the instance it was given, so identity equality means a
    // registered entry was reused and must not be added a second time.
    if (newDataSource != existing) {
      manager.addDataSource(newDataSource);
    }

    // ensure tool window is opened
    DatabaseView.getDatabaseToolWindow(project);

    return newDataSource;
  }

  /**
   * Returns the subset of input pairs that could not be applied, keeping each pair so the caller
   * still has its PsiElement.
   */
  public static Collection<Pair<PsiElement, DataSourceInfo>> updateExistingDataSources(final Project project, final Collection<Pair<PsiElement, DataSourceInfo>> infos) {
    DataSourceManagerEx manager = DataSourceManagerEx.getInstanceEx(project);
    Collection<Pair<PsiElement, DataSourceInfo>> errors = new ArrayList<Pair<PsiElement, DataSourceInfo>>();
    for (Pair<PsiElement, DataSourceInfo> pair : infos) {
      DataSourceInfo info = pair.second;
      final DataSource ds = manager.getDataSourceByName(info.getName());
      if (ds instanceof LocalDataSource) {
        final LocalDataSource existing = (LocalDataSource)ds;
        // Unlike the conversion below, no empty-string default is passed here for URL, user or
        // password.
        existing.setUrl(getFirstItem(info.getUrlVariants()));
        existing.setUsername(getFirstItem(info.getUserNameVariants()));
        existing.setPassword(getFirstItem(info.getPasswordVariants()));
        // Each updated source is given a connection test in turn, and one that cannot connect
        // counts as an error even though its new settings stay applied.
        if (!DbImplUtil.canConnectTo(existing)) { //connect failed
          errors.add(pair);
        }
      } else {
        // No registered source with this name, or one that is not local, is reported as an error
        // too.
        errors.add(pair);
      }
    }
    return errors;
  }

  public static LocalDataSource convertToLocalDataSource(DataSourceInfo info) {
    // The result is neither initialized nor registered with the manager.
    return convertToLocalDataSource(info, newDataSource());
  }

  @NotNull
  private static LocalDataSource newDataSource() {
    // All constructor fields start null; every caller fills them through the conversion below.
    return new LocalDataSource(null, null, null, null, null);
  }

  /**
   * Overwrites the given source in place and returns that same object, which the identity check in
   * createOrUpdateExistingDataSource relies on.
   */
  private static LocalDataSource convertToLocalDataSource(DataSourceInfo info, final LocalDataSource dataSource) {
    dataSource.setName(info.getName());
    // Empty variant lists become empty strings rather than null.
    dataSource.setDriverClass(getFirstItem(info.getDriverVariants(), ""));
    dataSource.setUrl(getFirstItem(info.getUrlVariants(), ""));
    dataSource.setUsername(getFirstItem(info.getUserNameVariants(), ""));
    dataSource.setPassword(getFirstItem(info.getPasswordVariants(), ""));
    // Only the first jar variant is used, but it may hold several paths.
    final String entry = getFirstItem(info.getDriverJarsVariants());
    // add driver jars, if there are any
    if (entry != null) {
      List<String> urls = new ArrayList<String>();
      // On a platform whose separator is a colon, an entry "a.jar:b.jar" becomes two URLs and so
      // two classpath elements. Without a jar entry an existing classpath is left as it was.
      for (String s : entry.split(File.pathSeparator)) {
        urls.add(VfsUtilCore.pathToUrl(s));
      }
      dataSource.setClasspathElements(SimpleClasspathElementFactory.createElements(urls.toArray(new String[urls.size()])));
    }
    return dataSource;
  }

  public static void refreshTablesInBackground(final Project project, final Collection<? extends LocalDataSource> dataSources) {
    for (LocalDataSource dataSource : dataSources) {
      // Sources that fail the connection test are skipped silently.
      if (DbImplUtil.canConnectTo(dataSource)) {
        DataSourceUiUtil.refreshDatasource(project, true, false, LoaderContext.loadAll(dataSource));
      }
    }
  }

  public static void detectDriverAndRefresh(@NotNull Project project) {
  }

  /**
   * Notifies about missing driver files for the drivers of data sources
   * that have no classpath configured.
   *
   * @param project    a project
   * @param dataSource data sources to scan
   */
  public static void detectDriverAndRefresh(@NotNull Project project, @NotNull Collection<? extends LocalDataSource> dataSource) {
    // A LinkedHashSet collapses a driver shared by several sources into one entry, so it gets one
    // notification, in first-seen order.
    Set<DatabaseDriver> drivers = new LinkedHashSet<DatabaseDriver>();
    for (LocalDataSource localDataSource : dataSource) {
      // Sources with their own classpath elements, or with no driver, need no driver download and
      // are ignored.
      if (localDataSource.getClasspathElements().isEmpty() && localDataSource.getDatabaseDriver() != null) {
        drivers.add(localDataSource.getDatabaseDriver());
      }
    }
    for (DatabaseDriver driver : drivers) {
      detectDriverAndRefresh(project, driver);
    }
  }

  public static void detectDriverAndRefresh(@NotNull Project project, @NotNull DatabaseDriver driver) {
    // Nothing is posted when the driver already reports its files as downloaded.
    if (!driver.isDownloaded()) {
      String message = "<html><body><font face=\"verdana\">\n" +
                       "<font size=\"3\">Database driver " + driver.getName() + " is updated, but some<br>\n" +
                       "additional driver files are required for " + ApplicationNamesInfo.getInstance().getProductName() + "<br>\n" +
                       "to connect to the database<br>\n" +
                       "<a href=\"create\">Download files</a><br>\n" +
                       "</font></font></body></html>";
      final MissingDriversNotification notification = new MissingDriversNotification(driver,
                                                                                    "Data Source Manager",
                                                                                    "Driver Files Required",
                                                                                    message);
      // The notification goes out on the notification bus scoped to this project.
      Notifications.Bus.notify(notification, project);
    }
  }
}
