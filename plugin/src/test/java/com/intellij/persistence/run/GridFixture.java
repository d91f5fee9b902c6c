package com.intellij.persistence.run;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.ide.DataManager;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.persistence.database.editor.EditorTableResultPanel;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.ProjectImpl;
import host.IdeFrame;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The tests' H2 table T (text with a comma, a quote and a line break, a number, a date, a NULL), a
 * data source on it with its schema loaded, and a query's result shown in a grid as the console
 * shows it: a TableTabularDataHandler over a JdbcEngine, in a window.
 */
public final class GridFixture {
  public static final String[] TABLE = {
    "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(100), AMOUNT DECIMAL(10,2), BORN DATE, NOTE VARCHAR(100))",
    "INSERT INTO T VALUES (1, 'Smith, \"Jo\"', 12.50, DATE '2001-02-03', NULL)",
    "INSERT INTO T VALUES (2, 'O''Brien', 7, DATE '1999-12-31', 'line1\nline2')",
    "INSERT INTO T VALUES (3, 'plain', -3.25, NULL, 'tab\there')",
    "INSERT INTO T VALUES (4, 'back\\slash', 0, DATE '2020-01-01', 'x')",
    "INSERT INTO T VALUES (5, 'five', 5, DATE '2005-05-05', '<b>&</b>')"};

  public final String url;
  public final LocalDataSource dataSource;
  public final JdbcEngine engine;
  /** The handler of the last grid shown. */
  public TableTabularDataHandler handler;
  private IdeFrame frame;

  private GridFixture(String url, LocalDataSource dataSource, JdbcEngine engine) {
    this.url = url;
    this.dataSource = dataSource;
    this.engine = engine;
  }

  /** A new H2 file database holding T (and what the statements add), the project's data source on it (schema loaded), an engine. */
  public static GridFixture create(Project project, String... more) throws Exception {
    String url = "jdbc:h2:" + Files.createTempDirectory("grid").resolve("db") + ";AUTO_SERVER=TRUE";
    sql(url, TABLE);
    sql(url, more);
    LocalDataSource dataSource = edt(() -> {
      LocalDataSource ds = new LocalDataSource("grid", "org.h2.Driver", url, "sa", "");
      ds.setClasspathElements(SimpleClasspathElementFactory.createElements(HostFixture.h2Jar().toURI().toString()));
      DataSourceManager.getInstance(project).addDataSource(ds);
      return ds;
    });
    ActionCallback refreshed = edt(() -> DataSourceUiUtil.refreshDatasource(project, true, true, LoaderContext.loadAll(dataSource)));
    for (int i = 0; i < 300 && !refreshed.isProcessed(); i++) Thread.sleep(100);
    JdbcEngine engine = new JdbcEngine(project, dataSource, null);
    engine.setOutputHandler(new OutputHandler.EmptyOutputHandlerEx() {
      public TabularDataHandler getTabularDataHandler() {
        return new TabularDataHandler.Adapter();
      }
    });
    return new GridFixture(url, dataSource, engine);
  }

  /** Runs statements on the database, from the test. */
  /** Opens table {@code name} of the data source in its editor, in a frame of the project, and gives its grid. */
  public TableResultPanel openTable(Project project, String name) throws Exception {
    frame = edt(() -> {
      IdeFrame f = new IdeFrame((ProjectImpl)project, false);
      f.setVisible(true);
      for (DbTableElement t : DbPsiFacade.getInstance(project).findDataSource(dataSource.getUniqueId()).getTables()) {
        if (t.getName().equals(name)) FileEditorManager.getInstance(project).openFile(DatabaseElementVirtualFileImpl.findFile(t), true);
      }
      return f;
    });
    TableResultPanel panel = edt(() -> UIUtil.findComponentOfType(frame.getRootPane(), EditorTableResultPanel.class));
    waitReady(panel);
    return panel;
  }

  /** Closes the frame of {@link #openTable}, the engine and the project. */
  public void close(Project project) throws Exception {
    edt(() -> {
      if (frame != null) frame.dispose();
      Disposer.dispose(engine);
      HostFixture.close((ProjectImpl)project);
      return null;
    });
  }

  public static void sql(String url, String... statements) throws Exception {
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
      for (String statement : statements) s.execute(statement);
    }
  }

  /** The rows of a query, each as its values' strings joined with "|". */
  public List<String> query(String query) throws Exception {
    List<String> result = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
        result.add(row.toString());
      }
    }
    return result;
  }

  /** Shows the query's first page in a result tab of a window and waits for the rows. */
  public TableResultPanel show(Project project, String query, int pageSize) throws Exception {
    TableTabularDataHandler handler = edt(() -> {
      RunnerLayoutUi ui = RunnerLayoutUi.Factory.getInstance(project).create("Grid", "Grid", "Grid", engine);
      TableTabularDataHandler h = new TableTabularDataHandler(project, engine) {
        @Override
        public RunnerLayoutUi getUi() {
          return ui;
        }

        @Override
        protected PlaceInGrid getPlaceInGrid() {
          return PlaceInGrid.center;
        }
      };
      h.setPageSize(pageSize);
      JFrame frame = new JFrame("Grid");
      frame.getContentPane().add(ui.getComponent());
      frame.setSize(900, 400);
      frame.setVisible(true);
      return h;
    });
    this.handler = handler;
    engine.loadData(query, 0, true, handler.getEDTSafeWrapper(), new ActionCallback(), null).get();
    TableResultPanel panel = edt(() -> UIUtil.findComponentOfType(handler.getContent().getComponent(), TableResultPanel.class));
    waitReady(panel);
    return panel;
  }

  /** Waits until the panel's load is over and the events it queued have run. */
  public static void waitReady(TableResultPanel panel) throws Exception {
    for (int i = 0; i < 20; i++) {
      Thread.sleep(100);
      edt(() -> null);
    }
    for (int i = 0; i < 300 && !edt(panel::isReady); i++) Thread.sleep(100);
    edt(() -> null);
  }

  /** Updates and, when enabled, performs the action in the data context of the panel's table. */
  public static boolean perform(AnAction action, TableResultPanel panel) throws Exception {
    return edt(() -> {
      AnActionEvent e = new AnActionEvent(null, DataManager.getInstance().getDataContext(panel.getTable()), "EditorPopup",
                                          action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0);
      action.update(e);
      if (!e.getPresentation().isEnabled()) return false;
      action.actionPerformed(e);
      return true;
    });
  }

  public static boolean perform(String actionId, TableResultPanel panel) throws Exception {
    return perform(ActionManager.getInstance().getAction(actionId), panel);
  }

  /** The grid's rows as shown, each its cells' values joined with "|" (without the row number). */
  public static List<String> shown(TableResultPanel panel) throws Exception {
    return edt(() -> {
      List<String> rows = new ArrayList<>();
      for (int r = 0; r < panel.getTable().getRowCount(); r++) {
        StringBuilder row = new StringBuilder();
        for (int c = 1; c < panel.getTable().getColumnCount(); c++) row.append(c > 1 ? "|" : "").append(panel.getTable().getValueAt(r, c));
        rows.add(row.toString());
      }
      return rows;
    });
  }

  public static <T> T edt(Callable<T> callable) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) return callable.call();
    List<T> result = new ArrayList<>(1);
    Exception[] error = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.add(callable.call());
      }
      catch (Exception e) {
        error[0] = e;
      }
    });
    if (error[0] != null) throw error[0];
    return result.get(0);
  }

  /** The file a save dialog shown meanwhile is given, as a user types its name and presses Save. */
  public static void saveAs(File file) throws Exception {
    for (int i = 0; i < 100; i++) {
      Thread.sleep(100);
      javax.swing.JFileChooser chooser = edt(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
          if (w.isShowing() && w instanceof javax.swing.JDialog) {
            javax.swing.JFileChooser c = UIUtil.findComponentOfType(((javax.swing.JDialog)w).getRootPane(), javax.swing.JFileChooser.class);
            if (c != null) return c;
          }
        }
        return null;
      });
      if (chooser != null) {
        edt(() -> {
          chooser.setSelectedFile(file);
          chooser.approveSelection();
          return null;
        });
        return;
      }
    }
    throw new AssertionError("no save dialog was shown");
  }
}
