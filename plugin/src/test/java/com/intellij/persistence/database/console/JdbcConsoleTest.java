/*
 * Drives one JDBC console, opened once for the whole class, through actions, key bindings and
 * dialogs, and checks the results both in the console's UI and directly in the H2 database. The
 * PER_CLASS lifecycle lets openConsole and close be instance methods that set the shared project,
 * frame, URL and console. The tests share one database, and each works on its own table, A to F.
 * UI work goes through onEdt, Ctrl+Enter is simulated by pressKey, and idle waits until a request
 * has finished. count reads the database over a second connection, which the AUTO_SERVER option
 * permits.
 */
package com.intellij.persistence.database.console;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.run.ConsoleExecuteRequest;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.content.Content;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.ActionManagerImpl;
import host.HostFixture;
import host.IdeFrame;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import javax.swing.*;
import javax.swing.text.JTextComponent;
import java.awt.*;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JDBC console on an H2 data source, as a user drives it: Open Console on the data source,
 * Ctrl+Enter in the console's editor, the error panel, the parameters dialog, the
 * transaction actions, Run SQL Script on a file, Ctrl+Enter in an SQL file.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JdbcConsoleTest {
  /**
   * These fields are set once in openConsole and read by every test and helper.
   */
  private ProjectImpl project;
  private IdeFrame frame;
  /**
   * count uses this URL to open its own connections beside the console's.
   */
  private String url;
  private JdbcConsole console;

  @BeforeAll
  void openConsole() throws Exception {
    project = HostFixture.openProject();
    // the console's driver process holds the database; the test reads it through H2's automatic server
    url = "jdbc:h2:" + Files.createTempDirectory("console").resolve("db") + ";AUTO_SERVER=TRUE";
    // Looks up the driver registered under "h2.embedded" and lets it create the data source, named
    // "h2".
    DatabaseDriver driver = DatabaseDriverManager.getInstance().getDriver("h2.embedded");
    LocalDataSource dataSource = (LocalDataSource)driver.createDataSource(project, null, "h2");
    dataSource.setUrl(url);
    dataSource.setUsername("sa");
    // Without the jar on its classpath the driver process could not load H2.
    dataSource.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    SwingUtilities.invokeAndWait(() -> {
      // The frame is created and shown on the event thread before the data source is added and the
      // action runs.
      frame = new IdeFrame(project, false);
      frame.setVisible(true);
      DataSourceManager.getInstance(project).addDataSource(dataSource);
      // Open Console on the data source, as from its node in the Database view
      AnAction action = ActionManager.getInstance().getAction("Jdbc.OpenConsole");
      DataContext context = SimpleDataContext.getSimpleContext(Map.of(CommonDataKeys.PROJECT.getName(), project,
        CommonDataKeys.PSI_ELEMENT.getName(), DbPsiFacade.getInstance(project).findDataSource(dataSource.getUniqueId())), null);
      assertTrue(ActionManagerImpl.perform(action, action.getTemplatePresentation().clone(), context, ActionPlaces.UNKNOWN, null));
    });
    // The console appears asynchronously, so the test polls until it is registered.
    waitFor(() -> !JdbcConsole.getActiveConsoles(project).isEmpty());
    console = JdbcConsole.getActiveConsoles(project).get(0);
    // editor() depends on the console's file being the selected editor, so that is asserted up
    // front.
    assertSame(console.getLanguageConsole().getVirtualFile(), onEdt(() -> FileEditorManager.getInstance(project).getSelectedFiles()[0]));
  }

  @AfterAll
  void close() throws Exception {
    // Clears any dialog hook that a failed test left set.
    DialogWrapper.setTestHook(null);
    SwingUtilities.invokeAndWait(() -> frame.dispose());
    HostFixture.close(project);
  }

  @Test
  void scriptRunsEveryStatementAndShowsCountsAndRows() throws Exception {
    // The history accumulates across tests, so only the text after this offset is checked.
    int start = history().length();
    // Selecting everything makes Ctrl+Enter run the whole script, not only the statement at the
    // caret.
    run("create table A(id int primary key, name varchar(20));\ninsert into A values (1, 'one');\ninsert into A values (2, 'two');\nselect * from A order by id;", true);
    String history = history().substring(start);
    // split drops trailing empty strings, but the select's output follows the two insert messages,
    // so the history splits into 3 pieces and 3 - 1 = 2.
    assertEquals(2, history.split("1 row\\(s\\) affected").length - 1, history);
    assertTrue(history.contains("2 rows retrieved"), history);
    // Each row prints as "number: [values]", in id order.
    assertEquals("[1: [1, one], 2: [2, two]]", resultRows().toString());
  }

  @Test
  void errorPanelIgnoreGoesOn() throws Exception {
    // The second statement is misspelled, so the run stops at the error panel before the insert.
    run("create table B(id int);\nselec * fro B;\ninsert into B values (5);", true);
    Editor editor = editor();
    assertNotNull(ConsoleExecuteRequest.QL_ERROR_PANEL.get(editor));
    // the panel's links show the host's icons
    assertFalse(find(ConsoleExecuteRequest.QL_ERROR_PANEL.get(editor), JEditorPane.class).getText().contains("src=\"null\""));
    // The insert has not run while the panel is showing.
    assertEquals(0, count("B"));
    onEdt(() -> pressKey(editor.getContentComponent(), "alt I"));
    idle();
    assertNull(ConsoleExecuteRequest.QL_ERROR_PANEL.get(editor));
    assertEquals(1, count("B"));
  }

  @Test
  void parameterIsAskedFor() throws Exception {
    run("create table C(id int, name varchar(9));\ninsert into C values (1, 'one');\ninsert into C values (2, 'two');", true);
    List<String> asked = new ArrayList<>();
    // The hook records the value in row 1, column 0 of the dialog's table, enters "2" in row 1,
    // column 1, and confirms.
    DialogWrapper.setTestHook(dialog -> {
      JTable table = find(dialog.getContentPane(), JTable.class);
      asked.add(String.valueOf(table.getValueAt(1, 0)));
      table.setValueAt("2", 1, 1);
      dialog.clickDefaultButton();
    });
    // With the caret at the end and no selection, only that statement runs, and its ? triggers the
    // dialog.
    run("select * from C where id = ?", false);
    // Cleared at once so that later dialogs are not answered by this hook.
    DialogWrapper.setTestHook(null);
    assertEquals(List.of("?"), asked);
    assertEquals("[1: [2, two]]", resultRows().toString());
  }

  @Test
  void rollbackAndCommitWithAutoCommitOff() throws Exception {
    run("create table D(id int)", false);
    // The action toggles autocommit: here it turns it off, and the second call below turns it back
    // on so that other tests run with autocommit.
    perform("Console.Transaction.Autocommit");
    assertFalse(console.getEngine().getAutocommit());
    run("insert into D values (1)", false);
    perform("Console.Transaction.Rollback");
    // count uses its own connection, so it sees only committed rows; the rollback removed row 1.
    assertEquals(0, count("D"));
    run("insert into D values (2)", false);
    // Row 2 is still uncommitted and therefore invisible until the commit.
    assertEquals(0, count("D"));
    perform("Console.Transaction.Commit");
    assertEquals(1, count("D"));
    perform("Console.Transaction.Autocommit");
    assertTrue(console.getEngine().getAutocommit());
  }

  @Test
  void runSqlScriptOnAFile() throws Exception {
    run("create table E(id int)", false);
    // The script is written into the project folder through java.nio and then found through a
    // refresh.
    File script = new File(project.getBasePath(), "fill.sql");
    Files.writeString(script.toPath(), "insert into E values (1);\ninsert into E values (2);\n");
    try {
      onEdt(() -> {
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(script);
        FileEditorManager.getInstance(project).openFile(file, true);
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        // The action runs from the script's editor component with the "EditorPopup" place.
        return ActionManagerImpl.performFromComponent(ActionManager.getInstance().getAction("Jdbc.RunSqlScript"), editor.getContentComponent(), "EditorPopup", null);
      });
      // The result is read from the Run tool window's output rather than from the console history.
      waitFor(() -> runOutput().contains("2 of 2 statements executed"));
      assertEquals(2, count("E"));
    }
    finally {
      // Reopening the console's file makes editor() return the console editor again for the other
      // tests.
      onEdt(() -> FileEditorManager.getInstance(project).openFile(console.getLanguageConsole().getVirtualFile(), true));
    }
  }

  @Test
  void queryInAnSqlFileRunsInTheConsoleAndAttachesIt() throws Exception {
    run("create table F(id int)", false);
    File query = new File(project.getBasePath(), "query.sql");
    Files.writeString(query.toPath(), "select 1;\nselect count(*) from F;\n");
    int start = history().length();
    try {
      // Ctrl+Enter in the file's editor, the caret in its second statement
      onEdt(() -> {
        FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(query), true);
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        // "select 1;\n" is 10 characters long, so offset 15 falls inside the second statement.
        editor.getCaretModel().moveToOffset(15);
        return ActionManagerImpl.performFromComponent(ActionManager.getInstance().getAction("Console.Jdbc.Execute"), editor.getContentComponent(), ActionPlaces.KEYBOARD_SHORTCUT, null);
      });
      idle();
      // Only the statement at the caret ran, so the new history starts with it.
      assertTrue(history().substring(start).startsWith("sql> select count(*) from F\n"), history().substring(start));
      assertEquals("[1: [0]]", resultRows().toString());
      // The status bar widget is expected to be present once the file is attached to the console.
      assertNotNull(onEdt(() -> WindowManager.getInstance().getStatusBar(project).getWidget("DatabaseConsoleWidget")));
    }
    finally {
      onEdt(() -> FileEditorManager.getInstance(project).openFile(console.getLanguageConsole().getVirtualFile(), true));
    }
  }

  /** Types the text into the console's editor (all selected, or the caret at its end) and presses Ctrl+Enter. */
  private void run(String text, boolean selectAll) throws Exception {
    // setInputText replaces whatever the previous run left in the input.
    onEdt(() -> {
      console.getLanguageConsole().setInputText(text);
      Editor editor = editor();
      if (selectAll) editor.getSelectionModel().setSelection(0, text.length());
      else editor.getCaretModel().moveToOffset(text.length());
      // pressKey returns a value so that this lambda is a Callable for onEdt.
      return pressKey(editor.getContentComponent(), "control ENTER");
    });
    idle();
  }

  private void perform(String actionId) throws Exception {
    // The action runs from the console editor's component, whatever editor is selected.
    onEdt(() -> ActionManagerImpl.performFromComponent(ActionManager.getInstance().getAction(actionId), editor().getContentComponent(), "unknown", null));
    idle();
  }

  private Editor editor() {
    return FileEditorManager.getInstance(project).getSelectedTextEditor();
  }

  private String history() throws Exception {
    return onEdt(() -> console.getLanguageConsole().getHistoryViewer().getDocument().getText());
  }

  private List<?> resultRows() throws Exception {
    return onEdt(() -> {
      // The rows come from the result panel inside the console UI's selected content.
      Content content = console.getUi().getContentManager().getSelectedContent();
      return find(content.getComponent(), TableResultPanel.class).getRows();
    });
  }

  /** The text of the Run tool window's selected console (on the event thread). */
  private String runOutput() {
    // Each missing piece gives "", so waitFor keeps polling until the Run window shows a console.
    ToolWindow run = ToolWindowManager.getInstance(project).getToolWindow("Run");
    Content content = run == null ? null : run.getContentManager().getSelectedContent();
    JTextComponent view = content == null ? null : find(content.getComponent(), JTextComponent.class);
    return view == null ? "" : view.getText();
  }

  private int count(String table) throws Exception {
    // Opens a new connection on each call; the table name is concatenated into the SQL.
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
         ResultSet resultSet = connection.createStatement().executeQuery("select count(*) from " + table)) {
      resultSet.next();
      return resultSet.getInt(1);
    }
  }

  /** Waits until the console's requests are done and what they left for the event thread has run. */
  private void idle() throws Exception {
    // A busy count of zero means no request is in flight. The three empty invokeAndWait calls then
    // let the events those requests posted run, and the events those post in turn, up to three
    // rounds.
    waitFor(() -> console.getEngine().getBusyCount() == 0);
    for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> { });
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // A 30-second deadline; the condition is evaluated on the event thread on each pass.
    long end = System.currentTimeMillis() + 30000;
    while (!onEdt(condition)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }

  /** Runs the key's binding as Swing does for the focused component: its own, then its ancestors'. */
  private static boolean pressKey(JComponent focused, String keyStroke) {
    KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke);
    for (Component c = focused; c != null; c = c.getParent()) {
      // Non-Swing containers have no input maps, but the walk still continues to their parents.
      if (!(c instanceof JComponent)) continue;
      JComponent component = (JComponent)c;
      // The focused component's own bindings are looked up in its WHEN_FOCUSED map; its ancestors'
      // in their WHEN_ANCESTOR_OF_FOCUSED_COMPONENT maps.
      Object key = component.getInputMap(c == focused ? JComponent.WHEN_FOCUSED : JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke);
      // For the focused component, its ancestor map is also tried when its focused map has no
      // binding.
      if (key == null && c == focused) key = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke);
      Action action = key == null ? null : component.getActionMap().get(key);
      if (action != null) {
        // The action is invoked with the component as source, id 0 and no command.
        action.actionPerformed(new java.awt.event.ActionEvent(component, 0, null));
        return true;
      }
    }
    // Reaching the top of the hierarchy without a binding fails the test.
    throw new AssertionError("nothing is bound to " + keyStroke);
  }

  private static <T> T onEdt(Callable<T> callable) throws Exception {
    // Arrays carry the result and any exception out of the lambda, so a checked exception thrown
    // on the event thread is rethrown on the caller's thread.
    Object[] result = new Object[1];
    Exception[] error = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = callable.call();
      }
      catch (Exception e) {
        error[0] = e;
      }
    });
    if (error[0] != null) throw error[0];
    //noinspection unchecked
    return (T)result[0];
  }

  /**
   * A depth-first search in child order that checks the root itself first; it returns null when
   * nothing matches.
   */
  private static <T> T find(Component component, Class<T> type) {
    if (type.isInstance(component)) return type.cast(component);
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        T found = find(child, type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
