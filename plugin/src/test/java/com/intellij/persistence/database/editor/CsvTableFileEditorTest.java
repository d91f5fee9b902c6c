/*
 * Opens files through the file editor manager in one shared project and frame, then checks what
 * the Data tab's grid shows and what grid edits write back into the document. open() writes the
 * file, makes it known to the virtual file system, picks the CsvTableFileEditor among the opened
 * editors, selects its tab and waits for the result panel. Each test reads rows through shown(),
 * which gives one string per row with cells joined by |, and after an edit reads the document text
 * back on the EDT.
 */
package com.intellij.persistence.database.editor;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.EditorTextField;
import host.HostFixture;
import host.IdeFrame;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.intellij.persistence.run.GridFixture.edt;
import static com.intellij.persistence.run.GridFixture.perform;
import static com.intellij.persistence.run.GridFixture.shown;
import static com.intellij.persistence.run.GridFixture.waitReady;
import static org.junit.jupiter.api.Assertions.*;

/** A CSV file, or a file of INSERT statements, opens in its Data tab as a grid whose edits are written into its text. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CsvTableFileEditorTest {
  private ProjectImpl project;
  private IdeFrame frame;

  /**
   * PER_CLASS lets this non-static method run once, so all tests share the project and the visible
   * frame the editors open in.
   */
  @BeforeAll
  void openProject() throws Exception {
    project = HostFixture.openProject();
    frame = edt(() -> {
      IdeFrame f = new IdeFrame(project, false);
      f.setVisible(true);
      return f;
    });
  }

  @AfterAll
  void close() throws Exception {
    // The frame is disposed on the EDT before the project is closed.
    edt(() -> {
      frame.dispose();
      return null;
    });
    HostFixture.close(project);
  }

  /** Opens the file as a user does and shows its Data tab. */
  private CsvTableFileEditor open(String name, String text) throws Exception {
    File file = new File(project.getBasePath(), name);
    Files.writeString(file.toPath(), text);
    // The refresh makes the new file visible to the virtual file system before it is opened.
    VirtualFile vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    CsvTableFileEditor editor = null;
    // openFile returns every editor on the file, and the last CsvTableFileEditor among them is
    // kept.
    for (FileEditor e : edt(() -> FileEditorManager.getInstance(project).openFile(vFile, true))) {
      if (e instanceof CsvTableFileEditor) editor = (CsvTableFileEditor)e;
    }
    assertNotNull(editor, "no Data editor on " + name);
    CsvTableFileEditor csv = editor;
    edt(() -> {
      // The Data tab is selected, as a user would select it, before the test waits for the grid.
      JTabbedPane tabs = (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class, csv.getComponent());
      tabs.setSelectedComponent(csv.getComponent());
      return null;
    });
    waitReady(csv.getResultPanel());
    return csv;
  }

  @Test
  @SuppressWarnings("unchecked")
  void csvOpensAsGridAndAnEditChangesTheText() throws Exception {
    // The second line holds a comma inside quotes, doubled quotes and a line break, all within
    // quoted values.
    CsvTableFileEditor editor = open("data.csv", "id,name,note\n1,\"Smith, John\",\"say \"\"hi\"\"\nbye\"\n2,Jane,plain\n");
    TableResultPanel panel = editor.getResultPanel();
    assertEquals(List.of("id|name|note", "1|Smith, John|say \"hi\"\nbye", "2|Jane|plain"), shown(panel));

    // Edit Value of the popup menu starts the cell's editor; what is typed there goes into the text.
    edt(() -> {
      // As the expected text shows, row 2, column 2 of the grid is the cell holding Jane.
      panel.getTable().changeSelection(2, 2, false, false);
      return null;
    });
    assertTrue(perform("Console.TableResult.EditValue", panel));
    edt(() -> {
      ((ComponentWithBrowseButton<EditorTextField>)panel.getTable().getEditorComponent()).getChildComponent().setText("Doe");
      return panel.getTable().getCellEditor().stopCellEditing();
    });
    waitReady(panel);
    // Only the edited line is rewritten, with its text values quoted; the first data line keeps
    // its original quoting exactly.
    assertEquals("id,name,note\n1,\"Smith, John\",\"say \"\"hi\"\"\nbye\"\n2,\"Doe\",\"plain\"\n",
                 edt(() -> FileDocumentManager.getInstance().getDocument(editor.getVirtualFile()).getText()));
    assertEquals(List.of("id|name|note", "1|Smith, John|say \"hi\"\nbye", "2|Doe|plain"), shown(panel));
  }

  @Test
  void theOtherSeparatorIsPartOfAValue() throws Exception {
    // A .tsv file splits on tabs, so a comma stays inside the value. A .csv file splits on commas,
    // so a tab stays inside the value whether quoted or not.
    assertEquals(List.of("a|b|c", "1|x y|z", "2|p,q|r"), shown(open("data.tsv", "a\tb\tc\n1\tx y\tz\n2\tp,q\tr\n").getResultPanel()));
    assertEquals(List.of("a|b", "1|x\ty", "2|p\tq"), shown(open("tabs.csv", "a,b\n1,\"x\ty\"\n2,p\tq\n").getResultPanel()));
  }

  @Test
  void insertStatementsOpenAsGridOfTheirColumns() throws Exception {
    CsvTableFileEditor editor = open("rows.sql", "insert into T (A, B) values (1, 'one');\ninsert into T (A, B) values (2, 'two, ''too''');\n");
    TableResultPanel panel = editor.getResultPanel();
    // The column names come from the statements' column list and sit at grid columns 1 and 2.
    assertEquals(List.of("A", "B"), edt(() -> List.of(panel.getTable().getColumnName(1), panel.getTable().getColumnName(2))));
    // The doubled SQL quote is shown as a single one.
    assertEquals(List.of("1|one", "2|two, 'too'"), shown(panel));

    edt(() -> {
      panel.getTable().setValueAt("uno", 0, 2);
      return null;
    });
    waitReady(panel);
    // Only the edited statement is rewritten, with upper-case keywords; the second statement keeps
    // its lower-case text.
    assertEquals("INSERT INTO T (A, B) VALUES (1, 'uno');\ninsert into T (A, B) values (2, 'two, ''too''');\n",
                 edt(() -> FileDocumentManager.getInstance().getDocument(editor.getVirtualFile()).getText()));
  }

  @Test
  void emptyCsvOpensAsEmptyGrid() throws Exception {
    // An empty file gives no rows at all, not even a header row.
    TableResultPanel panel = open("empty.csv", "").getResultPanel();
    assertEquals(List.of(), shown(panel));
  }
}
