/*
 * Copies T's five rows from a shown grid in every format that CopyAction.getCopyActions gives, and
 * reads each clipboard text back with a reader that does not share the copy code: H2's CSVREAD,
 * the SQL run on T, a DOM parser, Swing's HTML parser and H2's JSON parsing. Other tests dump
 * whole results to a file, from a grid and from a table selected in the Database view. A save
 * dialog opens during each dump and GridFixture.saveAs answers it. One project and one fixture
 * serve all tests; they are set up once and disposed at the end. The SQL checks rewrite T and
 * leave it as it was only if the copied script restores every row.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.DataManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.run.GridFixture;
import com.intellij.persistence.run.ui.TableResultPanel;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static com.intellij.persistence.run.GridFixture.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The grid's rows copied in each format and dumped to a file read back by each format's reader. */
class CopyActionTest {
  /**
   * The ORDER BY keeps the grid's row order the same as the reference rows below.
   */
  private static final String ROWS = "SELECT ID, NAME, AMOUNT, BORN, NOTE FROM T ORDER BY ID";
  private static ProjectImpl project;
  private static GridFixture grid;
  private static List<String> table;

  @BeforeAll
  static void setUp() throws Exception {
    project = HostFixture.openProject();
    grid = GridFixture.create(project);
    // The reference every read-back is compared with: each row's values as JDBC strings, joined
    // with "|".
    table = grid.query(ROWS);
  }

  @AfterAll
  static void tearDown() throws Exception {
    edt(() -> {
      Disposer.dispose(grid.engine);
      HostFixture.close(project);
      return null;
    });
  }

  /** CSV or TSV text read back by H2's CSV reader, typed as the table's columns. */
  private static List<String> readSeparated(String text, String separator) throws Exception {
    // CSVREAD reads a file, so the copied text is written to a temporary one in UTF-8.
    File file = File.createTempFile("copy", ".csv");
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    // The header is given as an argument, so CSVREAD reads the first line as data. nullString=NULL
    // turns the text NULL into SQL NULL. The casts bring back the column types, so a copied "12.5"
    // compares as "12.50", as the reference has it.
    return grid.query("SELECT CAST(ID AS INT), NAME, CAST(AMOUNT AS DECIMAL(10,2)), CAST(BORN AS DATE), NOTE FROM CSVREAD('" +
                      file + "', '" + String.join(separator, "ID", "NAME", "AMOUNT", "BORN", "NOTE") + "', 'charset=UTF-8 nullString=NULL fieldSeparator=" + separator + "')");
  }

  /** SQL statements run on T after the given statement, and T read back. */
  private static List<String> runSql(String before, String script) throws Exception {
    // The statement given first changes T so that only a correct script can bring it back. H2's
    // RunScript then runs the whole copied text as SQL.
    try (Connection c = DriverManager.getConnection(grid.url, "sa", "")) {
      c.createStatement().execute(before);
      org.h2.tools.RunScript.execute(c, new StringReader(script));
    }
    // T is read again on a new connection, after this one has been closed.
    return grid.query(ROWS);
  }

  /** The cells of each row of an XML document of row elements. */
  private static List<String> readXml(String text) throws Exception {
    // Finds "row" elements at any depth, so the root element's name does not matter here.
    NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("row");
    List<String> result = new ArrayList<>();
    for (int i = 0; i < rows.getLength(); i++) {
      // "*" takes every element under the row, in document order. An empty element, as for a NULL,
      // gives "NAME=" with no text.
      NodeList cells = ((Element)rows.item(i)).getElementsByTagName("*");
      StringBuilder row = new StringBuilder();
      for (int j = 0; j < cells.getLength(); j++) row.append(j > 0 ? "|" : "").append(cells.item(j).getNodeName()).append('=').append(cells.item(j).getTextContent());
      result.add(row.toString());
    }
    return result;
  }

  /** The cells of each table row of an HTML text as a browser shows them. */
  private static List<String> readHtml(String text) throws Exception {
    // Rows are built as the parser calls back. A TR starts a row, and each TD adds a "|" before
    // its text, so every row begins with "|".
    List<String> rows = new ArrayList<>();
    new ParserDelegator().parse(new StringReader(text), new HTMLEditorKit.ParserCallback() {
      @Override
      public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        if (t == HTML.Tag.TR) rows.add("");
        else if (t == HTML.Tag.TD) rows.set(rows.size() - 1, rows.get(rows.size() - 1) + "|");
      }

      @Override
      public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        // A BR inside a cell becomes a line break, which is how a multi-line value comes back.
        if (t == HTML.Tag.BR) rows.set(rows.size() - 1, rows.get(rows.size() - 1) + "\n");
      }

      @Override
      public void handleText(char[] data, int pos) {
        // Text always joins the newest row. The HtmlAction expectation shows the tab coming back
        // as a space.
        rows.set(rows.size() - 1, rows.get(rows.size() - 1) + new String(data));
      }
    }, true);
    return rows;
  }

  /** JSON text as H2's JSON reader takes it, written back compactly. */
  private static String readJson(String text) throws Exception {
    // FORMAT JSON makes H2 parse the parameter as JSON. The cast to VARCHAR writes it back
    // compactly, so the copy's spacing and line breaks play no part in the comparison.
    try (Connection c = DriverManager.getConnection(grid.url, "sa", "");
         PreparedStatement s = c.prepareStatement("SELECT CAST((? FORMAT JSON) AS VARCHAR)")) {
      s.setString(1, text);
      ResultSet rs = s.executeQuery();
      rs.next();
      return rs.getString(1);
    }
  }

  @Test
  void copiesTheSelectionInEachFormat() throws Exception {
    // A page size of 10 is larger than T's five rows, so all of them are loaded.
    TableResultPanel panel = grid.show(project, ROWS, 10);
    List<String> copied = new ArrayList<>();
    for (CopyAction action : CopyAction.getCopyActions()) {
      edt(() -> {
        // The selection is set again before each action: rows 0 to 4 and columns 1 to 5. Column 0
        // holds the row numbers, which shown() also skips.
        panel.getTable().setRowSelectionInterval(0, 4);
        panel.getTable().setColumnSelectionInterval(1, 5);
        return null;
      });
      // perform returns false when update disables the action. The action's text names the failing
      // format.
      assertTrue(GridFixture.perform(action, panel), action.getTemplatePresentation().getText());
      String text = (String)CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor);
      copied.add(action.getClass().getSimpleName());
      // Formats are told apart by simple class name. A format with no case fails through the
      // default branch.
      switch (action.getClass().getSimpleName()) {
        case "CsvAction" -> assertEquals(table, readSeparated(text, ","));
        case "TsvAction" -> assertEquals(table, readSeparated(text, "\t"));
        // DELETE empties T, so only the copied INSERTs can bring the rows back.
        case "SqlInsertAction" -> assertEquals(table, runSql("DELETE FROM T", text));
        // Every non-key column is overwritten, so the rows only match again if each copied UPDATE
        // sets all four columns back for its ID.
        case "SqlUpdateAction" -> assertEquals(table, runSql("UPDATE T SET NAME = 'x', AMOUNT = 1, BORN = NULL, NOTE = 'y'", text));
        case "XmlAction" -> assertEquals(List.of("ID=1|NAME=Smith, \"Jo\"|AMOUNT=12.5|BORN=2001-02-03|NOTE=",
                                                 "ID=2|NAME=O'Brien|AMOUNT=7|BORN=1999-12-31|NOTE=line1\nline2",
                                                 "ID=3|NAME=plain|AMOUNT=-3.25|BORN=|NOTE=tab\there",
                                                 "ID=4|NAME=back\\slash|AMOUNT=0|BORN=2020-01-01|NOTE=x",
                                                 "ID=5|NAME=five|AMOUNT=5|BORN=2005-05-05|NOTE=<b>&</b>"), readXml(text));
        // NULL becomes null, numbers stay unquoted, and dates and text become JSON strings with
        // their quotes, backslash and line break escaped.
        case "JsonAction" -> assertEquals("[{\"ID\":1,\"NAME\":\"Smith, \\\"Jo\\\"\",\"AMOUNT\":12.5,\"BORN\":\"2001-02-03\",\"NOTE\":null}," +
                                          "{\"ID\":2,\"NAME\":\"O'Brien\",\"AMOUNT\":7,\"BORN\":\"1999-12-31\",\"NOTE\":\"line1\\nline2\"}," +
                                          "{\"ID\":3,\"NAME\":\"plain\",\"AMOUNT\":-3.25,\"BORN\":null,\"NOTE\":\"tab\\there\"}," +
                                          "{\"ID\":4,\"NAME\":\"back\\\\slash\",\"AMOUNT\":0,\"BORN\":\"2020-01-01\",\"NOTE\":\"x\"}," +
                                          "{\"ID\":5,\"NAME\":\"five\",\"AMOUNT\":5,\"BORN\":\"2005-05-05\",\"NOTE\":\"<b>&</b>\"}]", readJson(text));
        // In HTML a NULL cell shows the text NULL.
        case "HtmlAction" -> assertEquals(List.of("|1|Smith, \"Jo\"|12.5|2001-02-03|NULL", "|2|O'Brien|7|1999-12-31|line1\nline2",
                                                  "|3|plain|-3.25|NULL|tab here", "|4|back\\slash|0|2020-01-01|x",
                                                  "|5|five|5|2005-05-05|<b>&</b>"), readHtml(text));
        default -> throw new AssertionError(action.getClass().getName());
      }
    }
    // Seven distinct names, one for each case of the switch, proves every format was copied.
    assertEquals(7, new java.util.HashSet<>(copied).size());
  }

  /** Copy All To File on a grid of ROWS with the given format as the default; the file's text once done says it is complete. */
  private static String dumpAll(int pageSize, Function<DatabaseSettings.BaseState, CopyAction> format, String fileName,
                                Predicate<String> done) throws Exception {
    // The page size decides whether the grid already holds every row or the dump must fetch the
    // rest.
    TableResultPanel panel = grid.show(project, ROWS, pageSize);
    edt(() -> {
      // The default copy action is stored under the property as the format's presentation text.
      // The action is built from a new BaseState only to read that text.
      PropertiesComponent.getInstance(project).setValue(CopyAction.PROPERTY_DEFAULT_COPY_ACTION, format.apply(
        new DatabaseSettings.BaseState()).getTemplatePresentation().getText());
      return null;
    });
    File file = new File(Files.createTempDirectory("dump").toFile(), fileName);
    // The action opens a modal save dialog, so it runs later on the EDT, where perform calls it
    // directly, while this thread stays free for saveAs to find and answer the dialog.
    SwingUtilities.invokeLater(() -> {
      try {
        GridFixture.perform(ActionManager.getInstance().getAction("Console.TableResult.Copy.AllToFile"), panel);
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    GridFixture.saveAs(file);
    // The file is written after the dialog closes, so this polls for up to about ten seconds until
    // the text passes the check. On timeout the text read so far is returned and the assertions
    // fail.
    for (int i = 0; i < 100 && !(file.exists() && done.test(Files.readString(file.toPath()))); i++) Thread.sleep(100);
    return Files.readString(file.toPath());
  }

  @Test
  void dumpsTheWholeResultToAFileInTheChosenFormat() throws Exception {
    // With pages of 2 rows the grid holds only the first two of five, so all five in the file
    // shows the dump fetched past the first page. The closing tag marks the end of the file.
    String text = dumpAll(2, CopyAction.XmlAction::new, "T.xml", t -> t.endsWith("</data>"));
    assertEquals(5, readXml(text).size());
    assertEquals("ID=5|NAME=five|AMOUNT=5|BORN=2005-05-05|NOTE=<b>&</b>", readXml(text).get(4));
  }

  /** A CSV dump of a fully loaded result, replayed from the grid's rows, starts with its first row. */
  @Test
  void dumpsTheWholeResultAsCsvWithNoBlankLine() throws Exception {
    // "five" is in the last row, so once it appears the file is complete.
    String text = dumpAll(10, CopyAction.CsvAction::new, "T.csv", t -> t.contains("five"));
    // The text starts with the first row's data, with no header line, and has no empty line
    // between rows.
    assertTrue(text.startsWith("1,") && !text.contains("\n\n"), text);
    assertEquals(table, readSeparated(text, ","));
  }

  /** Dump Data to File on a table selected in the Database view runs its own SELECT of the whole table. */
  @Test
  void dumpsATableOfTheDatabaseViewToAFile() throws Exception {
    JTree tree = edt(() -> {
      // The Database view is found as the disposer of the tool window's first content.
      DatabaseView view = (DatabaseView)DatabaseView.getDatabaseToolWindow(project).getContentManager().getContent(0).getDisposer();
      for (DbTableElement t : DbPsiFacade.getInstance(project).findDataSource(grid.dataSource.getUniqueId()).getTables()) {
        if (t.getName().equals("T")) view.refreshViewAndSelect(t);
      }
      return view.getTreeBuilder().getTree();
    });
    // Selecting the table in the tree happens asynchronously, so this waits up to about five
    // seconds for a selection.
    for (int i = 0; i < 50 && edt(tree::getSelectionPath) == null; i++) Thread.sleep(100);
    AnAction csv = null;
    // Picks the dump action whose copy format is CSV. The group's children are asked for with no
    // event.
    for (AnAction a : ((ActionGroup)ActionManager.getInstance().getAction("Console.TableResult.DumpGroup")).getChildren(null)) {
      if (a instanceof DumpAction && ((DumpAction)a).myCopyAction instanceof CopyAction.CsvAction) csv = a;
    }
    // The lambda below needs a variable that is effectively final.
    AnAction dump = csv;
    File file = new File(Files.createTempDirectory("dump").toFile(), "T.csv");
    // The data context comes from the tree, so the selected table, not a grid, is what gets
    // dumped. It runs later for the same reason as the grid dump.
    SwingUtilities.invokeLater(() -> dump.actionPerformed(AnActionEvent.createFromDataContext(
      "DatabaseViewPopup", null, DataManager.getInstance().getDataContext(tree))));
    GridFixture.saveAs(file);
    // The last row's NOTE marks the end of the file.
    for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).contains("<b>&</b>")); i++) Thread.sleep(100);
    assertEquals(table, readSeparated(Files.readString(file.toPath()), ","));
  }
}
