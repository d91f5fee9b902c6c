package com.intellij.persistence.util;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.util.xml.highlighting.DomElementAnnotationsManager;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** Once the project has opened, a change of the database model (as read) drops the XML models' cached problems. */
class DomDbSyncTest {
  @Test
  void aNewDataSourceDropsTheCachedProblems() throws Exception {
    ProjectImpl project = HostFixture.openProject();
    try {
      DomElementAnnotationsManager annotations = DomElementAnnotationsManager.getInstance(project);
      assertTrue(DbPsiFacade.getInstance(project).getDataSources().isEmpty());
      long before = annotations.getModificationCount();
      LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(project, null, "shop");
      ds.setUrl("jdbc:h2:mem:shop");
      DataSourceManager.getInstance(project).addDataSource(ds);
      // the database model tells its listeners a moment later, on the Swing thread
      for (int i = 0; i < 50 && annotations.getModificationCount() == before; i++) {
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
      }
      assertTrue(annotations.getModificationCount() > before);
    }
    finally {
      HostFixture.close(project);
    }
  }
}
