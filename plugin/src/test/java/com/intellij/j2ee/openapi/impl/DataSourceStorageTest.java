/*
 * Exercises how a project keeps its data sources across a close and reopen, using HostFixture to
 * open and close projects on real folders. The first test adds, renames and removes data sources,
 * then checks that both storage files are written and that reopening restores the remaining
 * sources, their settings and their loaded tables and keys. The second checks that a global data
 * source lives in application storage, is seen as the same object from another project and is not
 * written to a project file. The third damages the ids file and checks that the sources still load
 * and that a backup of the damaged file appears.
 */
package com.intellij.j2ee.openapi.impl;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.DatabaseForeignKey;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The data sources of a project kept in dataSources.xml and dataSources.ids. */
class DataSourceStorageTest {
  /**
   * Builds a data source that is not yet registered; callers add it to the manager themselves. The
   * URL comes from the driver's template filled with the "database" property, so for h2.embedded
   * and "/data/shop" the reopened source reports "jdbc:h2:/data/shop". The password is later
   * compared after reopening, and the classpath points at the fixture's H2 jar.
   */
  static LocalDataSource newDataSource(ProjectImpl project, String driverId, String name, String database) {
    LocalDatabaseDriver driver = (LocalDatabaseDriver)DatabaseDriverManager.getInstance().getDriver(driverId);
    LocalDataSource ds = (LocalDataSource)driver.createDataSource(project, null, name);
    ds.setUrl(driver.generateUrl(java.util.Map.of("database", database)));
    ds.setUsername("sa");
    ds.setPassword("secret");
    ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    return ds;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 200 times with a 50 ms pause, about ten seconds in all; the final assert
    // evaluates the condition again, so a success right at the end still passes.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  @Test
  void addRenameRemoveSurviveReopening() throws Exception {
    // A real folder is needed so that the second open reads the same .idea files that closing
    // wrote.
    File folder = Files.createTempDirectory("project").toFile();
    ProjectImpl project = HostFixture.openProject(folder);
    DataSourceManager manager = DataSourceManager.getInstance(project);
    LocalDataSource shop = newDataSource(project, "h2.embedded", "shop", "/data/shop");
    // Metadata is read from a separate in-memory H2 database over this connection and not through
    // shop's own URL, giving shop two tables and a foreign key to persist.
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:storage"); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE DEPT(ID INT PRIMARY KEY); CREATE TABLE EMP(ID INT, DEPT_ID INT REFERENCES DEPT(ID))");
      shop.refreshMetaData(c, LoaderContext.loadAll(shop), new EmptyProgressIndicator());
    }
    // Created under one name and renamed after it has been added, so the reopen checks that
    // updateDataSource stored the new name.
    LocalDataSource other = newDataSource(project, "h2.memory", "old name", "scratch");
    LocalDataSource gone = newDataSource(project, "h2.memory", "gone", "gone");
    manager.addDataSource(shop);
    manager.addDataSource(other);
    manager.addDataSource(gone);
    other.setName("scratch");
    manager.updateDataSource(other);
    manager.removeDataSource(gone);
    // Closing the project writes dataSources.xml and dataSources.ids, which the two asserts that
    // follow require.
    HostFixture.close(project);
    assertTrue(new File(folder, ".idea/dataSources.xml").isFile());
    assertTrue(new File(folder, ".idea/dataSources.ids").isFile());

    project = HostFixture.openProject(folder);
    try {
      DataSourceManager reopened = DataSourceManager.getInstance(project);
      // The names come back in the order they were added, with the removed source absent and the
      // old name replaced.
      assertEquals(List.of("shop", "scratch"), reopened.getDataSources().stream().map(DataSource::getName).toList());
      LocalDataSource shop2 = (LocalDataSource)reopened.getDataSourceByName("shop");
      // Reopening builds new objects, so identity is compared through the unique id and the
      // individual settings instead.
      assertNotSame(shop, shop2);
      assertEquals(shop.getUniqueId(), shop2.getUniqueId());
      assertEquals("jdbc:h2:/data/shop", shop2.getUrl());
      assertEquals("secret", shop2.getPassword());
      assertEquals("h2.embedded", shop2.getDatabaseDriver().getId());
      assertEquals(shop.getClasspathElements(), shop2.getClasspathElements());
      // the loaded objects come back from dataSources.ids, read in the background
      waitFor(() -> shop2.getTables().size() > 2);
      DatabaseTableData emp = shop2.getTables().stream().filter(t -> t.getName().equals("EMP")).findFirst().orElseThrow();
      DatabaseForeignKey key = emp.getForeignKeys().get(0);
      // The key's referenced table must be the very DEPT object in the reopened table list, not a
      // separate copy.
      assertSame(shop2.getTables().stream().filter(t -> t.getName().equals("DEPT")).findFirst().orElseThrow(), key.getRefTable());
      assertEquals("DEPT_ID", key.getColumnNames()[0]);
    }
    finally {
      HostFixture.close(project);
    }
  }

  @Test
  void globalDataSourceIsKeptByTheApplication() throws Exception {
    // Two projects are open at the same time, so the global source can be looked up from a project
    // that did not add it.
    ProjectImpl first = HostFixture.openProject();
    ProjectImpl second = HostFixture.openProject();
    LocalDataSource global = newDataSource(first, "h2.memory", "everywhere", "g");
    // Marked global before it is added, so the manager stores it at application level.
    global.setGlobal(true);
    try {
      DataSourceManager.getInstance(first).addDataSource(global);
      assertTrue(DataSourceStorage.getStorage().getDataSources().contains(global));
      assertSame(global, DataSourceManager.getInstance(second).getDataSourceByName("everywhere"));
      HostFixture.close(first);
      // The first project is closed before its file is read, so any save has already happened.
      String projectFile = Files.readString(new File(first.getBasePath(), ".idea/dataSources.xml").toPath());
      assertFalse(projectFile.contains("everywhere"), projectFile);
    }
    finally {
      // Removing it through the second project clears it from application storage, so later tests
      // do not see it.
      DataSourceManager.getInstance(second).removeDataSource(global);
      HostFixture.close(second);
    }
  }

  @Test
  void corruptedIdsFileIsBackedUp() throws Exception {
    File folder = Files.createTempDirectory("project").toFile();
    ProjectImpl project = HostFixture.openProject(folder);
    DataSourceManager.getInstance(project).addDataSource(newDataSource(project, "h2.memory", "kept", "k"));
    HostFixture.close(project);
    File ids = new File(folder, ".idea/dataSources.ids");
    // Overwrites the ids file with truncated XML, which cannot be parsed.
    Files.writeString(ids.toPath(), "<component name=\"dataSourceStorage\"><data-source");

    project = HostFixture.openProject(folder);
    try {
      // The source itself is still restored from dataSources.xml although its ids file is
      // unreadable.
      assertNotNull(DataSourceManager.getInstance(project).getDataSourceByName("kept"));
      // The backup is written in the background, so the test waits until exactly one file named
      // dataSources.corrupted.* exists in .idea.
      waitFor(() -> new File(folder, ".idea").list((d, n) -> n.startsWith("dataSources.corrupted.")).length == 1);
    }
    finally {
      HostFixture.close(project);
    }
  }
}
