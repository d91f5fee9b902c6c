/*
 * Creates an H2 database with two tables and a view, opens a project, and adds it as data source
 * "shop"; the tests then read the Database tool window that the registered factory fills. The view
 * is taken from the window's first content. Node texts are built from their coloured fragments,
 * and paths are followed by text prefix, expanding each node on the way. All tree access goes
 * through onEdt or invokeAndWait, and refresh or awaitFacade runs before the tree is read. The
 * tests change view options, colours and data sources, and each change is undone at the end:
 * options and colours in finally, and the "spare" source by the test that adds it.
 */
package com.intellij.persistence.database.view;

import com.intellij.ide.DataManager;
import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.ui.FileColorManager;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.jupiter.api.Assertions.*;

/** The Database tool window as its factory fills it, over a loaded H2 schema. */
class DatabaseViewTest {
  private static ProjectImpl project;
  private static String url;

  @BeforeAll
  static void loadSchema() throws Exception {
    url = "jdbc:h2:" + Files.createTempDirectory("db").resolve("shop");
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE PERSON(ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, AGE INT)");
      st.execute("CREATE TABLE ADDRESS(ID INT PRIMARY KEY, PERSON_ID INT REFERENCES PERSON(ID), CITY VARCHAR(60))");
      st.execute("CREATE VIEW ADULTS AS SELECT * FROM PERSON WHERE AGE >= 18");
    }
    project = HostFixture.openProject();
    addDataSource("shop");
  }

  @AfterAll
  static void closeProject() {
    HostFixture.close(project);
  }

  /** An H2 data source as the Data Sources dialog makes it, added and synchronized. */
  private static void addDataSource(String name) {
    LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(project, null, name);
    ds.setUrl(url);
    ds.setUsername("sa");
    ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    DataSourceManager.getInstance(project).addDataSource(ds);
    assertTrue(ds.refreshMetaData(project, null, LoaderContext.loadAll(ds)));
    DataSourceManager.getInstance(project).updateDataSource(ds);
  }

  private static <T> T onEdt(Callable<T> callable) throws Exception {
    // FutureTask carries the callable's result or exception back to this thread; get rethrows an
    // exception wrapped in ExecutionException.
    FutureTask<T> task = new FutureTask<>(callable);
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  /** The view in the Database tool window, made by the registered factory. */
  private static DatabaseView view() throws Exception {
    return onEdt(() -> (DatabaseView)ToolWindowManager.getInstance(project).getToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID)
      .getContentManager().getContent(0).getDisposer());
  }

  /** Lets the view catch up with a change of the data sources: the facade tells its listeners 300 ms after it. */
  private static void awaitFacade(DatabaseView view) throws Exception {
    // 700 ms is more than twice the facade's 300 ms delay, and the tree updates queued by its
    // notice are then flushed.
    Thread.sleep(700);
    refresh(view, false);
  }

  /** Runs the view's queued tree updates (after queueing one, if asked). */
  private static void refresh(DatabaseView view, boolean queue) throws Exception {
    if (queue) SwingUtilities.invokeAndWait(view::refreshView);
    // Each of the three EDT calls only asks the builder for its ready state; the isDone result is
    // not checked, and each call still waits its turn behind queued updates.
    for (int i = 0; i < 3; i++) onEdt(() -> view.getTreeBuilder().getReady(view).isDone());
  }

  private static String text(Object node) {
    StringBuilder sb = new StringBuilder();
    // The node text is every coloured fragment of its presentation joined in order, which gives
    // labels like "PERSON: table".
    for (PresentableNodeDescriptor.ColoredFragment f : ((PresentableNodeDescriptor)((DefaultMutableTreeNode)node).getUserObject()).getPresentation().getColoredText()) {
      sb.append(f.getText());
    }
    return sb.toString();
  }

  /** The node reached by the rows starting with the given texts, each expanded on the way. */
  private static DefaultMutableTreeNode node(DatabaseView view, String... path) throws Exception {
    return onEdt(() -> {
      Tree tree = (Tree)view.getTreeBuilder().getTree();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getModel().getRoot();
      for (String step : path) {
        // Each node is expanded before its children are searched, giving the builder the chance to
        // add them.
        tree.expandPath(new TreePath(node.getPath()));
        DefaultMutableTreeNode next = null;
        for (int i = 0; i < node.getChildCount() && next == null; i++) {
          // The first child whose text starts with the step is taken, so "shop" matches "shop
          // [connected]".
          if (text(node.getChildAt(i)).startsWith(step)) next = (DefaultMutableTreeNode)node.getChildAt(i);
        }
        // The failure message names the missing step and the parent it was sought under.
        assertNotNull(next, step + " under " + text(node));
        node = next;
      }
      tree.expandPath(new TreePath(node.getPath()));
      return node;
    });
  }

  private static List<String> children(DatabaseView view, String... path) throws Exception {
    DefaultMutableTreeNode node = node(view, path);
    List<String> result = new ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) result.add(text(node.getChildAt(i)));
    return result;
  }

  private static void perform(DatabaseView view, String actionId, String... path) throws Exception {
    DefaultMutableTreeNode node = node(view, path);
    SwingUtilities.invokeAndWait(() -> {
      Tree tree = (Tree)view.getTreeBuilder().getTree();
      // The node is selected so the action's data context, taken from the tree, refers to it.
      tree.setSelectionPath(new TreePath(node.getPath()));
      AnAction action = ActionManager.getInstance().getAction(actionId);
      action.actionPerformed(AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(tree)));
    });
  }

  @Test
  void theWindowShowsDataSourcesSchemasTablesAndColumnsAndCopiesAndDeletes() throws Exception {
    addDataSource("spare");
    DatabaseView view = view();
    awaitFacade(view);
    // Both sources show as connected because adding them loaded their metadata.
    assertEquals(List.of("shop [connected]", "spare [connected]"), children(view)); // synchronizing connected them
    assertEquals(List.of("SHOP.INFORMATION_SCHEMA: schema", "SHOP.PUBLIC: schema"), children(view, "shop"));
    assertEquals(List.of("ADDRESS: table", "PERSON: table", "ADULTS: view"), children(view, "shop", "SHOP.PUBLIC"));
    List<String> person = children(view, "shop", "SHOP.PUBLIC", "PERSON");
    assertEquals(List.of("ID: INTEGER", "NAME: CHARACTER VARYING(40)", "AGE: INTEGER"), person.subList(0, 3));
    // The fourth child is the primary key, whose text ends with its columns, ": (ID)".
    assertTrue(person.get(3).endsWith(": (ID)"), person.toString()); // the primary key

    perform(view, "$Copy", "shop", "SHOP.PUBLIC", "PERSON");
    assertEquals("PERSON", CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor));

    List<String> asked = new ArrayList<>();
    // The test dialog records each message and answers OK; it is cleared in finally so later
    // dialogs behave normally.
    Messages.setTestDialog(message -> {
      asked.add(message);
      return Messages.OK;
    });
    try {
      perform(view, "$Delete", "spare");
    }
    finally {
      Messages.setTestDialog(null);
    }
    assertEquals(List.of("Remove data source \"spare\"?"), asked);
    awaitFacade(view);
    assertEquals(List.of("shop [connected]"), children(view));
  }

  @Test
  void eachToggleOrdersOrGroupsTheNodes() throws Exception {
    DatabaseView view = view();
    DatabaseViewOptions options = DatabaseViewOptions.getViewOptions(project);
    try {
      // tables before views while grouped by type, by name otherwise
      options.GROUP_BY_TYPE = false;
      refresh(view, true);
      assertEquals(List.of("ADDRESS: table", "ADULTS: view", "PERSON: table"), children(view, "shop", "SHOP.PUBLIC"));

      // columns in table order, or sorted: primary key, foreign keys, then the rest by name
      assertEquals(List.of("ID", "PERSON_ID", "CITY"), names(children(view, "shop", "SHOP.PUBLIC", "ADDRESS").subList(0, 3)));
      assertEquals(List.of("ID", "NAME", "AGE"), names(children(view, "shop", "SHOP.PUBLIC", "PERSON").subList(0, 3)));
      options.SORT_CHILDREN = true;
      refresh(view, true);
      // Sorted, PERSON's primary key ID comes first, then AGE and NAME by name; ADDRESS keeps its
      // order because ID is its primary key, PERSON_ID its foreign key and CITY the rest.
      assertEquals(List.of("ID", "AGE", "NAME"), names(children(view, "shop", "SHOP.PUBLIC", "PERSON").subList(0, 3)));
      assertEquals(List.of("ID", "PERSON_ID", "CITY"), names(children(view, "shop", "SHOP.PUBLIC", "ADDRESS").subList(0, 3)));

      // keys only with constraints shown
      assertEquals(5, children(view, "shop", "SHOP.PUBLIC", "ADDRESS").size());
      options.SHOW_TABLE_CONSTRAINTS = false;
      refresh(view, true);
      assertEquals(3, children(view, "shop", "SHOP.PUBLIC", "ADDRESS").size());

      // flattened: the tables and views right under the data source, named with their schema
      options.GROUP_BY_TYPE = true;
      options.FLATTEN = true;
      refresh(view, true);
      List<String> flat = children(view, "shop");
      assertTrue(flat.containsAll(List.of("SHOP.PUBLIC.ADDRESS: table", "SHOP.PUBLIC.PERSON: table", "SHOP.PUBLIC.ADULTS: view")), flat.toString());
      // With grouping by type back on, the PERSON table comes before the ADULTS view even though
      // the view's name sorts first.
      assertTrue(flat.indexOf("SHOP.PUBLIC.PERSON: table") < flat.indexOf("SHOP.PUBLIC.ADULTS: view"));
      assertTrue(flat.stream().noneMatch(s -> s.endsWith(": schema")), flat.toString());
    }
    finally {
      // Loading a fresh options object restores the defaults, and a refresh redraws the tree for
      // later tests.
      options.loadState(new DatabaseViewOptions());
      refresh(view, true);
    }
  }

  private static List<String> names(List<String> rows) {
    List<String> result = new ArrayList<>();
    // The label is the part before the first ':', so "ID: INTEGER" gives "ID".
    for (String row : rows) result.add(row.substring(0, row.indexOf(':')));
    return result;
  }

  @Test
  void aNodeTakesTheColourOfItsNearestColouredParent() throws Exception {
    DatabaseView view = view();
    DbDataSourceElement shop = DbPsiFacade.getInstance(project).getDataSources().stream().filter(ds -> "shop".equals(ds.getName())).findFirst().orElseThrow();
    DbTableElement person = shop.findTable("PERSON", "PUBLIC", "SHOP");
    DbElement id = person.findColumn("ID");
    FileColorManager colors = FileColorManager.getInstance(project);
    // This is the live state object, changed directly further down and restored in finally.
    DatabaseColorManager.LocalColors local = DatabaseColorManager.getLocalColorManager(project).getState();
    try {
      // Colours are set inside a write action on the EDT.
      SwingUtilities.invokeAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> {
        DatabaseColorManager.setColorName(shop, "Rose", true, false);
        DatabaseColorManager.setColorName(person, "Blue", false, true);
      }));
      assertEquals(colors.getColor("Rose"), DatabaseColorManager.getColor(shop));
      // ID has no colour of its own, so it takes the one from PERSON, its nearest coloured parent,
      // and not Rose from the data source.
      assertEquals(colors.getColor("Blue"), DatabaseColorManager.getColor(id)); // from its table, not the data source
      Ref<Boolean> shared = Ref.create();
      assertEquals("Blue", DatabaseColorManager.getColorName(id, shared));
      assertTrue(shared.get());

      // the tree tints the node; the editor tab of the table takes the colour too
      Tree tree = (Tree)view.getTreeBuilder().getTree();
      Object personNode = node(view, "shop", "SHOP.PUBLIC", "PERSON").getUserObject();
      assertEquals(colors.getColor("Blue"), onEdt(() -> tree.getFileColorFor(personNode)));
      assertEquals(colors.getColor("Blue"), new DatabaseEditorTabColorProvider().getEditorTabColor(project, DatabaseElementVirtualFileImpl.findFile(person)));
      // Turning off inDatabaseView removes the tree tint, and turning off inEditorTabs removes the
      // tab colour.
      local.inDatabaseView = false;
      assertNull(onEdt(() -> tree.getFileColorFor(personNode)));
      local.inEditorTabs = false;
      assertNull(new DatabaseEditorTabColorProvider().getEditorTabColor(project, DatabaseElementVirtualFileImpl.findFile(person)));

      // a colour set recursively drops the colours below it
      SwingUtilities.invokeAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> DatabaseColorManager.setColorName(shop, "Green", true, false)));
      assertEquals(colors.getColor("Green"), DatabaseColorManager.getColor(id));
      // After Green is set on the data source, Blue no longer appears anywhere in the shared
      // colour map.
      assertFalse(DatabaseColorManager.getSharedColorManager(project).getState().colors.containsValue("Blue"));
    }
    finally {
      local.inDatabaseView = local.inEditorTabs = true;
      // A null name clears the data source's colour, and both display flags are set back to true.
      SwingUtilities.invokeAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> DatabaseColorManager.setColorName(shop, null, true, false)));
    }
  }
}
