/*
 * Builds data source descriptions for a fixed set of JDBC drivers, and maps a driver class or JDBC
 * URL back to the mapping that handles it. Each JdbcMapping registers itself in a shared static
 * map, keyed by its driver class, when it is constructed, so the five public constants fill that
 * map while the class initializes. A caller looks a mapping up by connection info or by database
 * name, then calls createDataSource. That method turns a DataSourceConfiguration into a JDBC URL
 * and passes it to createSource, which attaches the classpath of any downloaded driver files and
 * adds one (element, info) pair to the caller's result collection.
 */
package com.intellij.persistence.database.autoconfig;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcDriversMappings {
  /**
   * Cannot be instantiated; all access goes through the static members and constants.
   */
  private JdbcDriversMappings() {
  }

  @Nullable
  public static JdbcMapping findMappingByDatabaseName(@NotNull String databaseName) {
    for (JdbcMapping mapping : ourClassMappings.values()) {
      String mappingName = mapping.getClass().getSimpleName();
      if (StringUtil.startsWithIgnoreCase(mappingName, databaseName)) {
        return mapping;
      }
    }
    return null;
  }

  /**
   * Registry of mappings keyed by driver class name, filled by the JdbcMapping constructor. It
   * must be declared before the constants below, because static fields initialize in textual order
   * and a constant created first would call put on a null map.
   */
  private static final Map<String, JdbcMapping> ourClassMappings = ContainerUtil.newHashMap();
  /**
   * Each constant registers itself when constructed. The subclass constructors are private, so
   * these five are the only registry entries.
   */
  public static final SqliteMapping SQLITE = new SqliteMapping();
  public static final MysqlMapping MYSQL = new MysqlMapping();
  public static final PostgresqlMapping POSTGRES = new PostgresqlMapping();
  public static final H2Mapping H2 = new H2Mapping();
  public static final OracleMapping ORACLE = new OracleMapping();

  public static abstract class JdbcMapping {
    protected JdbcMapping() {
      // Runs in the base constructor and calls the subclass's getDriverClass before the subclass
      // constructor body runs. Every implementation here returns a literal, so it needs no
      // subclass state. A second mapping with the same driver class would replace the first in the
      // map.
      ourClassMappings.put(getDriverClass(), this);
    }

    @NotNull
    public abstract String getDriverClass();

    public abstract String getArtifactName();

    /**
     * Tells whether a downloaded driver file is current; the base accepts every file, and only
     * SqliteMapping overrides this.
     */
    public boolean isUpToDate(VirtualFile file) {
      return true;
    }

    /**
     * Implementations read the configuration and call createSource when it holds enough to build a
     * URL; otherwise they add nothing to result.
     */
    public abstract void createDataSource(PsiElement origin,
                                          String type,
                                          String databaseName,
                                          DataSourceConfiguration configuration,
                                          Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result);

    /**
     * Adds exactly one pair to result: db with a DefaultDataSourceInfo built from this mapping's
     * driver class, the given url and credentials as one-element lists, and the driver classpath.
     */
    protected void createSource(PsiElement db,
                                String type,
                                String databaseName,
                                Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result,
                                String url,
                                String userName,
                                String password) {
      final DownloadedDriversHolder driversHolder = DownloadedDriversHolder.getInstance();
      final List<String> driverJars;
      // When the driver has been downloaded, its file URLs are resolved into one classpath string
      // joined with the platform path separator, e.g. "/lib/a.jar:/lib/b.jar" on Unix; otherwise
      // driverJars is an empty list.
      if (driversHolder.isDownloaded(this)) {
        StringBuilder driverClasspath = new StringBuilder();
        String[] driverFileUrls = driversHolder.getDownloaded(getDriverClass());
        for (String driverFileUrl : driverFileUrls) {
          // Refreshing lets files written since the last VFS scan be found; URLs that resolve to
          // nothing are skipped.
          VirtualFile vFile = VirtualFileManager.getInstance().refreshAndFindFileByUrl(driverFileUrl);
          if (vFile != null) {
            if (vFile.getFileSystem() instanceof JarFileSystem) {
              // A URL that points inside a jar is replaced by the jar file itself, because the
              // classpath needs the archive path; if the jar cannot be found, the entry is
              // skipped.
              vFile = JarFileSystem.getInstance().getVirtualFileForJar(vFile);
              if (vFile == null) continue;
            }
            if (driverClasspath.length() > 0) {
              driverClasspath.append(File.pathSeparator);
            }
            driverClasspath.append(vFile.getPath());
          }
        }
        // The whole classpath is passed as a single element; if no URL resolved, that element is
        // an empty string.
        driverJars = Collections.singletonList(driverClasspath.toString());
      }
      else {
        driverJars = Collections.emptyList();
      }
      result.add(Pair.<PsiElement, DataSourceInfoProvider.DataSourceInfo>create(
        db,
        new DataSourceInfoProvider.DefaultDataSourceInfo(type,
                                                         databaseName, Collections.singletonList(getDriverClass()),
                                                         Collections.singletonList(url),
                                                         Collections.singletonList(userName),
                                                         Collections.singletonList(password),
                                                         driverJars)
      ));
    }
  }

  private static class PostgresqlMapping extends JdbcMapping {
    private PostgresqlMapping() {
    }

    @NotNull
    @Override
    public String getDriverClass() {
      return "org.postgresql.Driver";
    }

    @Override
    public String getArtifactName() {
      return "PostgreSQL";
    }

    @Override
    public void createDataSource(PsiElement origin,
                                 String type,
                                 String databaseName,
                                 DataSourceConfiguration configuration,
                                 Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result) {
      String database = configuration.getDatabase();
      String host = configuration.getHost();
      String port = configuration.getPort();
      String userName = configuration.getUserName();
      String password = configuration.getPassword();
      // Without a database name no URL is built, so nothing is added.
      if (database != null) {
        StringBuilder url = new StringBuilder("jdbc:postgresql:");
        if (!StringUtil.isEmpty(host) || !StringUtil.isEmpty(port)) {
          url.append("//");
          host = host != null ? host : "localhost";
          url.append(replaceLocalhost(host));
          if (port != null && !StringUtil.isEmpty(port)) {
            url.append(":").append(port);
          }
          url.append("/");
        }
        url.append(database);
        createSource(origin, type, databaseName, result, url.toString(), userName, password);
      }
    }
  }

  private static class OracleMapping extends JdbcMapping {
    private OracleMapping() {
    }

    @NotNull
    @Override
    public String getDriverClass() {
      return "oracle.jdbc.OracleDriver";
    }

    @Override
    public String getArtifactName() {
      return "Oracle";
    }

    @Override
    public void createDataSource(PsiElement origin,
                                 String type,
                                 String databaseName,
                                 DataSourceConfiguration configuration,
                                 Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result) {
      String database = configuration.getDatabase();
      String host = configuration.getHost();
      String port = configuration.getPort();
      String userName = configuration.getUserName();
      String password = configuration.getPassword();
      if (database != null) {
        // Same layout as the PostgreSQL URL after the thin prefix: host "db", port "1521" and
        // database "ORCL" give "jdbc:oracle:thin:@//db:1521/ORCL"; with no host or port the URL is
        // "jdbc:oracle:thin:@ORCL".
        StringBuilder url = new StringBuilder("jdbc:oracle:thin:@");
        if (!StringUtil.isEmpty(host) || !StringUtil.isEmpty(port)) {
          url.append("//");
          host = host != null ? host : "localhost";
          url.append(replaceLocalhost(host));
          if (port != null && !StringUtil.isEmpty(port)) {
            url.append(":").append(port);
          }
          url.append("/");
        }
        url.append(database);
        createSource(origin, type, databaseName, result, url.toString(), userName, password);
      }
    }
  }

  private static class MysqlMapping extends JdbcMapping {
    private MysqlMapping() {
    }

    @NotNull
    @Override
    public String getDriverClass() {
      return "com.mysql.jdbc.Driver";
    }

    @Override
    public String getArtifactName() {
      return "MySQL Connector/J";
    }

    @Override
    public void createDataSource(PsiElement origin,
                                 String type,
                                 String key,
                                 DataSourceConfiguration configuration,
                                 Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result) {
      String database = configuration.getDatabase();
      String host = configuration.getHost();
      // Read only to decide, below, whether the configuration names a socket instead of a host.
      String socket = configuration.getOption("socket");
      String port = configuration.getPort();
      String userName = configuration.getUserName();
      String password = configuration.getPassword();

      if (database != null && (host != null || socket == null)) {
        host = host != null ? host : "localhost";
        String url = "jdbc:mysql://" + replaceLocalhost(host);
        if (port != null && !StringUtil.isEmpty(port)) {
          url += ":" + port;
        }
        url += "/" + database;

        createSource(origin, type, key, result, url, userName, password);
      }
    }
  }

  /**
   * Shared createDataSource for databases stored in one file. The configured database is treated
   * as a path, and subclasses only turn the found file into a URL.
   */
  private abstract static class FileBasedMapping extends JdbcMapping {
    @Override
    public void createDataSource(PsiElement origin,
                                 String type,
                                 String key,
                                 DataSourceConfiguration configuration,
                                 Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result) {
      String database = configuration.getDatabase();
      if (database == null) return;
      File dbFile = new File(database);
      // A path that does not exist as given, such as a relative "data/app.db", is retried under
      // the application root when one is known.
      if (!dbFile.exists()) {
        VirtualFile root = configuration.getApplicationRoot();
        if (root != null) {
          dbFile = new File(root.getPath(), database);
        }
      }
      // Only an existing regular file produces a source; directories and missing paths add
      // nothing. Credentials are passed as empty strings.
      if (dbFile.isFile()) {
        createSource(origin, type, key, result, composeJdbcUrl(dbFile), "", "");
      }
    }

    protected abstract String composeJdbcUrl(File dbFile);
  }

  private static class SqliteMapping extends FileBasedMapping {
    private SqliteMapping() {
    }

    @NotNull
    @Override
    public String getDriverClass() {
      return "org.sqlite.JDBC";
    }

    @Override
    public String getArtifactName() {
      return "Xerial SQLiteJDBC";
    }

    @Override
    public boolean isUpToDate(VirtualFile file) {
      // Driver files whose name contains "zentus", in any case, are reported as outdated; every
      // other file counts as current.
      return !StringUtil.containsIgnoreCase(file.getName(), "zentus");
    }

    @Override
    protected String composeJdbcUrl(File dbFile) {
      return "jdbc:sqlite:" + dbFile.getPath();
    }
  }

  private static class H2Mapping extends FileBasedMapping {
    private H2Mapping() {
    }

    @NotNull
    @Override
    public String getDriverClass() {
      return "org.h2.Driver";
    }

    @Override
    public String getArtifactName() {
      return "H2 JDBC";
    }

    @Override
    protected String composeJdbcUrl(File dbFile) {
      // The ".h2.db" or ".mv.db" file suffix is dropped from the URL: "/data/app.h2.db" gives
      // "jdbc:h2:/data/app". Other names are used unchanged.
      return "jdbc:h2:" + StringUtil.trimEnd(StringUtil.trimEnd(dbFile.getPath(), ".h2.db"), ".mv.db");
    }
  }

  @Nullable
  public static JdbcMapping findMappingByConnectionInfo(DatabaseConnectionInfo info) {
    // An exact driver class match wins. Only when the class is blank or unregistered does the
    // URL's subprotocol decide.
    final String driverClass = info.getDriverClass();
    if (!StringUtil.isEmptyOrSpaces(driverClass)) {
      JdbcMapping mapping = ourClassMappings.get(driverClass);
      if (mapping != null) {
        return mapping;
      }
    }
    final String url = info.getUrl();
    if (!StringUtil.isEmptyOrSpaces(url)) {
      final String[] split = url.split(":");
      if (split.length > 2) {
        return findMappingByDatabaseName(split[1]);
      }
    }
    return null;
  }

  private static String replaceLocalhost(@NotNull Object host) {
    String hostname = host.toString();
    return "localhost".equals(hostname) ? "127.0.0.1" : hostname;
  }
}
