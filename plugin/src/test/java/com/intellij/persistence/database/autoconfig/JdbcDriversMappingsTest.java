package com.intellij.persistence.database.autoconfig;

import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DataSourceInfoProvider.DataSourceInfo;
import com.intellij.psi.PsiElement;
import host.HostFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.intellij.persistence.database.autoconfig.JdbcDriversMappings.*;
import static org.junit.jupiter.api.Assertions.*;

/** The JDBC mapping of each vendor: which one a name or a connection names, and the URL it makes of a configuration. */
class JdbcDriversMappingsTest {
  @BeforeAll
  static void start() {
    HostFixture.application();  // the mappings ask the application's DownloadedDriversHolder
  }

  /** A configuration of key=value pairs (database, host, port, user, password, any option) and an application root. */
  private static DataSourceConfiguration config(VirtualFile root, String... pairs) {
    Map<String, String> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
    return new DataSourceConfiguration() {
      public String getDatabase() { return map.get("database"); }
      public String getHost() { return map.get("host"); }
      public String getPort() { return map.get("port"); }
      public String getUserName() { return map.get("user"); }
      public String getPassword() { return map.get("password"); }
      public String getOption(String key) { return map.get(key); }
      public VirtualFile getApplicationRoot() { return root; }
    };
  }

  /** What the mapping makes: "driver url user password", or nothing. */
  private static List<String> make(JdbcMapping mapping, DataSourceConfiguration configuration) {
    List<Pair<PsiElement, DataSourceInfo>> result = new ArrayList<>();
    mapping.createDataSource(null, "test", "name", configuration, result);
    List<String> made = new ArrayList<>();
    for (Pair<PsiElement, DataSourceInfo> pair : result) {
      DataSourceInfo info = pair.second;
      made.add(String.join(" ", info.getDriverVariants().iterator().next(), info.getUrlVariants().iterator().next(),
                           info.getUserNameVariants().iterator().next(), info.getPasswordVariants().iterator().next()));
    }
    return made;
  }

  @Test
  void mappingFoundByDatabaseNameOrConnection() {
    assertSame(POSTGRES, findMappingByDatabaseName("postgresql"));
    assertSame(H2, findMappingByDatabaseName("h2"));
    assertSame(SQLITE, findMappingByDatabaseName("SQLite"));
    assertNull(findMappingByDatabaseName("db2"));
    // by driver class first, else by the URL's second part
    assertSame(ORACLE, findMappingByConnectionInfo(new LocalDataSource("o", "oracle.jdbc.OracleDriver", "jdbc:mysql://h/d", "", "")));
    assertSame(MYSQL, findMappingByConnectionInfo(new LocalDataSource("m", "com.example.Driver", "jdbc:mysql://h/d", "", "")));
    assertNull(findMappingByConnectionInfo(new LocalDataSource("x", "", "jdbc:h2", "", "")));
  }

  @Test
  void serverDatabasesUrls() {
    assertEquals(List.of("org.postgresql.Driver jdbc:postgresql://127.0.0.1:5433/shop u p"),
                 make(POSTGRES, config(null, "database", "shop", "host", "localhost", "port", "5433", "user", "u", "password", "p")));
    assertEquals(List.of("org.postgresql.Driver jdbc:postgresql:shop u p"), make(POSTGRES, config(null, "database", "shop", "user", "u", "password", "p")));
    assertEquals(List.of("oracle.jdbc.OracleDriver jdbc:oracle:thin:@//db:1521/ORCL u p"),
                 make(ORACLE, config(null, "database", "ORCL", "host", "db", "port", "1521", "user", "u", "password", "p")));
    assertEquals(List.of("com.mysql.jdbc.Driver jdbc:mysql://127.0.0.1/shop u p"), make(MYSQL, config(null, "database", "shop", "user", "u", "password", "p")));
    // a MySQL database reached through a socket and no host has no JDBC URL; no database, no data source
    assertEquals(List.of(), make(MYSQL, config(null, "database", "shop", "socket", "/tmp/mysql.sock")));
    assertEquals(List.of(), make(POSTGRES, config(null, "host", "db")));
  }

  @Test
  void fileDatabasesUrls() throws Exception {
    Path folder = Files.createTempDirectory("files");
    Files.createDirectories(folder.resolve("db"));
    for (String name : new String[]{"db/app.mv.db", "old.h2.db", "notes.sqlite", "zentus-sqlitejdbc.jar"}) Files.writeString(folder.resolve(name), "");
    VirtualFile root = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.toString());
    String dir = folder.toFile().getAbsolutePath();
    // the H2 file's suffix is dropped; a relative path is read against the application root; a missing file gives nothing
    assertEquals(List.of("org.h2.Driver jdbc:h2:" + dir + File.separator + "db/app  "), make(H2, config(root, "database", "db/app.mv.db")));
    assertEquals(List.of("org.h2.Driver jdbc:h2:" + dir + "/old  "), make(H2, config(null, "database", dir + "/old.h2.db")));
    assertEquals(List.of(), make(H2, config(root, "database", "db/missing.mv.db")));
    assertEquals(List.of("org.sqlite.JDBC jdbc:sqlite:" + dir + "/notes.sqlite  "), make(SQLITE, config(null, "database", dir + "/notes.sqlite")));
    assertFalse(((JdbcMapping)SQLITE).isUpToDate(LocalFileSystem.getInstance().refreshAndFindFileByPath(dir + "/zentus-sqlitejdbc.jar")));
  }
}
