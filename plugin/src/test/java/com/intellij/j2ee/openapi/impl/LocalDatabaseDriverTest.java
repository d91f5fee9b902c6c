package com.intellij.j2ee.openapi.impl;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The driver tree of database-drivers.xml with the user's changes, and its URL templates. */
class LocalDatabaseDriverTest {
  private static Map<String, String> map(String... keysAndValues) {
    Map<String, String> result = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) result.put(keysAndValues[i], keysAndValues[i + 1]);
    return result;
  }

  @BeforeAll
  static void start() {
    HostFixture.application();
  }

  @Test
  void buildsAndParsesUrls() {
    DatabaseDriver server = DatabaseDriverManager.getInstance().getDriver("h2.server");
    String url = server.generateUrl(map("host", "db.example", "port", "9123", "database", "~/shop"));
    assertEquals("jdbc:h2:tcp://db.example:9123/~/shop", url);
    assertEquals(map("host", "db.example", "port", "9123", "database", "~/shop"), server.parseUrlProperties(url));
    assertTrue(server.matchesUrl(url));
    assertTrue(server.isUrlWellFormed(url));
    assertFalse(DatabaseDriverManager.getInstance().getDriver("postgresql").matchesUrl(url));
  }

  @Test
  void optionalPartsOfTemplates() {
    LocalDatabaseDriverManager manager = new LocalDatabaseDriverManager();
    DatabaseDriver noPort = manager.createDriver(null, "X", "x.Driver", "jdbc:x.y://{host}[:{port}]/{database}");
    DatabaseDriver pg = manager.getDriver("postgresql");
    // an optional part without a value (and no default) is left out; the default port fills it in
    assertEquals("jdbc:x.y://h/d", noPort.generateUrl(map("host", "h", "database", "d")));
    assertEquals("jdbc:postgresql://localhost:5432/", pg.generateUrl(map()));
    // parsing: the optional part may be there or not; the template's other text is matched as written
    assertEquals(map("host", "h", "port", null, "database", "d"), noPort.parseUrlProperties("jdbc:x.y://h/d"));
    assertEquals(map("host", "h", "port", "7", "database", "d"), noPort.parseUrlProperties("jdbc:x.y://h:7/d"));
    assertEquals(map(), noPort.parseUrlProperties("jdbc:xzy://h/d"));
    // a URL that leaves out the default port is well formed, one with another driver's prefix is not
    assertTrue(pg.isUrlWellFormed("jdbc:postgresql://h/db"));
    assertFalse(pg.isUrlWellFormed("jdbc:mysql://h/db"));
  }

  @Test
  void childDriversInheritWhatTheyDoNotSet() {
    LocalDatabaseDriverManager manager = new LocalDatabaseDriverManager();
    LocalDatabaseDriver h2 = manager.getDriver("h2");
    LocalDatabaseDriver memory = manager.getDriver("h2.memory");
    assertFalse(h2.isInstantiable());
    assertTrue(manager.getInstantiableDrivers().contains(memory));
    assertFalse(manager.getInstantiableDrivers().contains(h2));
    assertEquals("H2", memory.getDialect());
    assertEquals(Boolean.TRUE, manager.getDriver("h2.embedded").getOption(DatabaseDriver.OPTION_LOCAL));
    assertEquals(Boolean.FALSE, memory.getOption(DatabaseDriver.OPTION_LOCAL));

    LocalDatabaseDriver pg = manager.getDriver("postgresql");
    LocalDatabaseDriver child = manager.createDriver(pg, "PG custom", null, null);
    manager.updateDriver(child);
    assertSame(child, manager.getDriver(child.getId()));
    assertEquals("org.postgresql.Driver", child.getDriverClass());
    assertEquals("PostgreSQL", child.getDialect());
    assertEquals(pg.getUrlTemplates(), child.getUrlTemplates());
    assertEquals("PostgreSQL / PG custom", child.getFullName());
    // an option set to what the container says is not kept, so the container's later value counts
    child.setOption(DatabaseDriver.OPTION_AUTO_SYNC, true);
    pg.setOption(DatabaseDriver.OPTION_AUTO_SYNC, false);
    assertEquals(Boolean.FALSE, child.getOption(DatabaseDriver.OPTION_AUTO_SYNC));
    // one that differs from the container's is kept, also in the copy that the driver page edits
    child.setOption(DatabaseDriver.OPTION_AUTO_SYNC, true);
    assertEquals(Boolean.TRUE, child.copy().getOption(DatabaseDriver.OPTION_AUTO_SYNC));
    child.setURLTemplates(List.of("jdbc:pgc:{database}"));
    assertEquals(List.of("jdbc:pgc:{database}"), child.getUrlTemplates());
  }

  @Test
  void userChangesAreKeptOverTheBundledDrivers() {
    LocalDatabaseDriverManager manager = new LocalDatabaseDriverManager();
    LocalDatabaseDriver embedded = manager.getDriver("h2.embedded");
    embedded.setVmOptions("-Xmx64m");
    embedded.getDriverProperties().put("IFEXISTS", "TRUE");
    embedded.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    manager.updateDriver(manager.createDriver(null, "Mine", "my.Driver", "jdbc:my:{database}"));
    Element state = manager.getState();
    // the bundled settings of a bundled driver are not written
    assertFalse(new org.jdom.output.XMLOutputter().outputString(state).contains("jdbc:h2:{file}"));

    LocalDatabaseDriverManager restarted = new LocalDatabaseDriverManager();
    restarted.loadState(state);
    LocalDatabaseDriver embedded2 = restarted.getDriver("h2.embedded");
    assertEquals(List.of("jdbc:h2:{file}"), embedded2.getUrlTemplates());
    assertEquals("-Xmx64m", embedded2.getVmOptions());
    assertEquals("TRUE", embedded2.getDriverProperties().get("IFEXISTS"));
    assertEquals(embedded.getClasspathElements(), embedded2.getClasspathElements());
    assertTrue(embedded2.isPredefined());
    assertEquals("jdbc:my:d", restarted.getDriver("my.Driver").generateUrl(map("database", "d")));
  }
}
