/*
 * Drives the result grid's view actions through GridFixture, with one project and one fixture
 * shared by all tests. The database also holds a table U with a foreign key to T and a BLOB. A
 * test hook on AbstractPopup collects every popup created, and after each test they are all
 * cancelled and the list cleared. popupText therefore reads the newest popup of the current test.
 * The tests cover hiding a column and Reset View, renaming a tab, Show Query, Quick Documentation
 * on a foreign key cell and saving a LOB.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.persistence.run.GridFixture;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.content.Content;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.ui.UIUtil;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.intellij.persistence.run.GridFixture.edt;
import static com.intellij.persistence.run.GridFixture.perform;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The result grid's view actions: hidden columns and reset view, tabs, the query, the value viewer, a LOB saved. */
class ResultViewActionsTest {
  private static ProjectImpl project;
  private static GridFixture grid;
  /**
   * Filled by the popup hook and emptied after each test, on the EDT.
   */
  private static final List<JBPopup> popups = new ArrayList<>();

  @BeforeAll
  static void setUp() throws Exception {
    project = HostFixture.openProject();
    // U's one row refers to T's row 2 (O'Brien), and DATA holds the four bytes that the LOB test
    // expects to find in the saved file.
    grid = GridFixture.create(project, "CREATE TABLE U(ID INT PRIMARY KEY, T_ID INT REFERENCES T(ID), DATA BLOB)",
                              "INSERT INTO U VALUES (1, 2, X'00FF7F80')");
    AbstractPopup.setTestHook(popups::add);
  }

  @AfterEach
  void closePopups() throws Exception {
    edt(() -> {
      for (JBPopup popup : popups) popup.cancel();
      popups.clear();
      return null;
    });
  }

  @AfterAll
  static void tearDown() throws Exception {
    // The hook is removed before closing, so popups of later tests are not collected here.
    AbstractPopup.setTestHook(null);
    edt(() -> {
      Disposer.dispose(grid.engine);
      HostFixture.close(project);
      return null;
    });
  }

  private static void select(TableResultPanel panel, int row, int column) throws Exception {
    edt(() -> {
      panel.getTable().setRowSelectionInterval(row, row);
      panel.getTable().setColumnSelectionInterval(column, column);
      return null;
    });
  }

  /** The text that the last popup shows, once it holds the given part. */
  private static String popupText(String part) throws Exception {
    String text = null;
    // Polls up to 50 times, 100 ms apart, until the newest popup's text holds the part. It returns
    // whatever was read last, which is null if no popup appeared.
    for (int i = 0; i < 50 && (text == null || !text.contains(part)); i++) {
      Thread.sleep(100);
      text = edt(() -> {
        if (popups.isEmpty()) return null;
        // Expects the popup's content to hold a JEditorPane.
        JEditorPane pane = UIUtil.findComponentOfType(popups.get(popups.size() - 1).getContent(), JEditorPane.class);
        return pane.getDocument().getText(0, pane.getDocument().getLength());
      });
    }
    return text;
  }

  /** The header's menu hides a column; Reset View, enabled only while the view differs, shows it again. */
  @Test
  void hidesAColumnFromItsHeaderAndResetsTheView() throws Exception {
    TableResultPanel panel = grid.show(project, "SELECT ID, NAME, AMOUNT FROM T ORDER BY ID", 10);
    // A new grid shows the default view, so update disables Reset View and perform returns false.
    assertFalse(perform("Console.TableResult.ResetView", panel));
    JMenuItem hide = edt(() -> {
      JTableHeader header = panel.getTable().getTableHeader();
      // View column 2 is NAME, because column 0 holds the row numbers.
      Rectangle r = header.getHeaderRect(2);
      for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
        // A right-button press and then a release, with only the press marked as the popup
        // trigger, open the header's menu.
        header.dispatchEvent(new MouseEvent(header, id, 0, InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
      }
      // Searches every showing window for a visible popup menu and takes its first item.
      for (Window w : Window.getWindows()) {
        JPopupMenu menu = w.isShowing() && w instanceof RootPaneContainer ? UIUtil.findComponentOfType(((RootPaneContainer)w).getRootPane(), JPopupMenu.class) : null;
        if (menu != null && menu.isShowing()) return UIUtil.findComponentOfType(menu, JMenuItem.class);
      }
      return null;
    });
    assertEquals("Hide column", hide.getText());
    edt(() -> {
      hide.doClick();
      return null;
    });
    // NAME has been hidden, so only ID and AMOUNT remain in the row.
    assertEquals("1|12.50", GridFixture.shown(panel).get(0));
    assertTrue(perform("Console.TableResult.ResetView", panel));
    assertEquals("1|Smith, \"Jo\"|12.50", GridFixture.shown(panel).get(0));
    // With the view back to the default, Reset View is disabled again.
    assertFalse(perform("Console.TableResult.ResetView", panel));
  }

  @Test
  void renamingPinsTheTabAndTheQueryIsShown() throws Exception {
    TableResultPanel panel = grid.show(project, "SELECT ID FROM T WHERE NAME <> '<x>'", 10);
    // The tab this query opened, held so it can be checked after the next load.
    Content renamed = edt(grid.handler::getContent);
    // The input dialog answers "Mine" without showing. The old answer is restored even if the
    // action fails.
    Messages.TestInputDialog old = Messages.setTestInputDialog(message -> "Mine");
    try {
      assertTrue(perform("Console.TableResult.RenameTab", panel));
    }
    finally {
      Messages.setTestInputDialog(old);
    }
    assertEquals("Mine", renamed.getDisplayName());
    assertTrue(renamed.isPinned());

    // The next result opens a tab of its own.
    grid.engine.loadData("SELECT 1", 0, true, grid.handler.getEDTSafeWrapper(), new ActionCallback(), null).get();
    GridFixture.waitReady(panel);
    // The pinned tab is not reused, so the second result opens a second tab and the renamed tab
    // keeps its panel.
    assertEquals(2, (int)edt(() -> grid.handler.getUi().getContents().length));
    assertEquals(panel, renamed.getComponent());

    assertTrue(perform("Console.TableResult.ShowQuery", panel));
    // The query comes back as written, including "<x>".
    assertEquals("SELECT ID FROM T WHERE NAME <> '<x>'", popupText("SELECT").trim());
  }

  /** Quick Documentation on a cell shows its value and the row its foreign key refers to. */
  @Test
  void theValueViewerShowsTheReferencedRowAndALobIsSavedToAFile() throws Exception {
    TableResultPanel panel = grid.show(project, "SELECT * FROM U", 10);
    // Column 2 of the view is T_ID, whose value 2 refers to T's row 2.
    select(panel, 0, 2);
    edt(() -> {
      // Runs the table's own binding for the first keystroke of Quick Documentation, as pressing
      // it would, without moving focus. It expects that shortcut to be a KeyboardShortcut.
      KeyStroke key = ((KeyboardShortcut)ActionManager.getInstance().getAction("QuickJavaDoc").getShortcutSet().getShortcuts()[0]).getFirstKeyStroke();
      JComponent table = panel.getTable();
      table.getActionMap().get(table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(key)).actionPerformed(new ActionEvent(table, 0, null));
      return null;
    });
    String text = popupText("O'Brien");
    // The popup starts with the cell's value 2 and shows the T row that the key refers to.
    assertTrue(text.trim().startsWith("2") && text.contains("Referenced T") && text.contains("O'Brien"), text);

    // Column 3 is DATA, the BLOB.
    select(panel, 0, 3);
    File file = new File(Files.createTempDirectory("lob").toFile(), "data.bin");
    // The save dialog is modal, so the action runs later on the EDT while saveAs answers the
    // dialog from this thread.
    SwingUtilities.invokeLater(() -> {
      try {
        perform("Console.TableResult.SaveLob", panel);
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    GridFixture.saveAs(file);
    // Waits until all four bytes are in the file.
    for (int i = 0; i < 100 && file.length() < 4; i++) Thread.sleep(100);
    assertArrayEquals(new byte[]{0, (byte)0xFF, 0x7F, (byte)0x80}, Files.readAllBytes(file.toPath()));
  }
}
