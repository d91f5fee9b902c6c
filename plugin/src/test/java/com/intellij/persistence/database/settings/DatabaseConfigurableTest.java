/*
 * Drives the Database settings page as a user would and checks what reaches the settings and what
 * Copy puts on the clipboard. Before changing anything, the live settings state is serialized and
 * deserialized into a separate object, and that object is loaded back in finally. The page is
 * found by its id; its extractor list and page-size field are then located by walking the
 * component tree. The second test serializes a state holding custom extractors and checks that
 * each comes back as the same kind with the same fields.
 */
package com.intellij.persistence.database.settings;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.Disposer;
import com.intellij.persistence.run.GridFixture;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.xmlb.XmlSerializer;
import host.HostFixture;
import host.ProjectImpl;
import host.SettingsDialog;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import static com.intellij.persistence.run.GridFixture.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Database settings page: its options go into the settings, and its first extractor is what Copy uses. */
class DatabaseConfigurableTest {
  /**
   * Collects matches depth first in child order; a matching container is added and then also
   * searched, so nested matches follow it.
   */
  private static <T> List<T> find(Container c, Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) result.add(type.cast(child));
      if (child instanceof Container) result.addAll(find((Container)child, type));
    }
    return result;
  }

  @Test
  void theFirstExtractorOfThePageIsWhatCopyUses() throws Exception {
    ProjectImpl project = HostFixture.openProject();
    GridFixture grid = GridFixture.create(project);
    // Serializing and deserializing yields a separate State object, so applying the page later
    // does not change this saved copy.
    DatabaseSettings.State saved = XmlSerializer.deserialize(XmlSerializer.serialize(DatabaseSettings.getSettings().getState()), DatabaseSettings.State.class);
    try {
      TableResultPanel panel = grid.show(project, "SELECT ID, NAME FROM T WHERE ID < 3 ORDER BY ID", 10);
      edt(() -> {
        Configurable page = null;
        for (Configurable c : SettingsDialog.collectConfigurables(project)) {
          // The last configurable with id "database.main" wins; if none matches, page stays null
          // and createComponent throws NullPointerException.
          if ("database.main".equals(SettingsDialog.getId(c))) page = c;
        }
        JComponent component = page.createComponent();
        page.reset();
        JList<?> extractors = null;
        for (JList<?> list : find(component, JList.class)) {
          // The extractor list is taken to be the last non-empty JList whose first entry is a
          // BaseState.
          if (list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof DatabaseSettings.BaseState) extractors = list;
        }
        int json = -1;
        for (int i = 0; i < extractors.getModel().getSize(); i++) {
          // json ends as the index of the last "json" entry; if there is none it stays -1, and
          // setSelectedIndex(-1) only clears the selection.
          if ("json".equals(((DatabaseSettings.BaseState)extractors.getModel().getElementAt(i)).type)) json = i;
        }
        extractors.setSelectedIndex(json);
        for (AbstractButton button : find(extractors.getParent().getParent().getParent(), AbstractButton.class)) {
          // The Up button is searched for three parents above the list, and it is clicked json
          // times, so an entry at index 6 would need six clicks to reach index 0, as the later
          // check on the first extractor expects.
          if ("Up".equals(button.getToolTipText())) for (int i = 0; i < json; i++) button.doClick();
        }
        // The first text field in the page is taken to be the page size, which must read 3 after
        // apply.
        find(component, JTextField.class).get(0).setText("3");
        assertTrue(page.isModified());
        page.apply();
        return null;
      });
      assertEquals(3, DatabaseSettings.getSettings().getPageSize());
      assertEquals("json", DatabaseSettings.getSettings().getExtractors().get(0).type);

      edt(() -> {
        panel.getTable().setRowSelectionInterval(0, 1);
        panel.getTable().setColumnSelectionInterval(1, 2);
        DataContext context = DataManager.getInstance().getDataContext(panel.getTable());
        // Copy goes through the table's copy provider, so it uses the first extractor, now json,
        // on the two selected rows.
        PlatformDataKeys.COPY_PROVIDER.getData(context).performCopy(context);
        return null;
      });
      // The expected text shows NAME values with a comma and escaped double quotes inside JSON
      // strings.
      assertEquals("[\n  {\"ID\": 1, \"NAME\": \"Smith, \\\"Jo\\\"\"},\n  {\"ID\": 2, \"NAME\": \"O'Brien\"}\n]",
                   CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor));
    }
    finally {
      edt(() -> {
        DatabaseSettings.getSettings().loadState(saved);
        // Restoring the settings, disposing the grid engine and closing the project all run on the
        // EDT.
        Disposer.dispose(grid.engine);
        HostFixture.close(project);
        return null;
      });
    }
  }

  @Test
  void extractorsKeepTheirKindThroughTheStorage() {
    // The host application is brought up before any settings objects are made or serialized.
    HostFixture.application();
    DatabaseSettings.State state = new DatabaseSettings.State();
    DatabaseSettings.XsvState pipes = new DatabaseSettings.XsvState();
    pipes.name = "Pipes";
    pipes.valueSeparator = "|";
    // The separator is the literal text backslash-r backslash-n, four characters, not a real line
    // break.
    pipes.lineSeparator = "\\r\\n";
    DatabaseSettings.StdState csv = new DatabaseSettings.StdState();
    csv.type = "csv";
    csv.columnNames = true;
    state.extractorList.add(pipes);
    state.extractorList.add(csv);
    DatabaseSettings settings = new DatabaseSettings();
    settings.loadState(XmlSerializer.deserialize(XmlSerializer.serialize(state), DatabaseSettings.State.class));
    // List equality after the round trip means each entry came back as its own subclass with the
    // same fields.
    assertEquals(List.of(pipes, csv), settings.getExtractors());

    // A stored empty list gives the built-in extractors again, the custom-separated one aside.
    settings.loadState(XmlSerializer.deserialize(XmlSerializer.serialize(new DatabaseSettings.State()), DatabaseSettings.State.class));
    List<String> types = new ArrayList<>();
    for (DatabaseSettings.BaseState s : settings.getExtractors()) types.add(s.type);
    // The seven built-in kinds in their expected order, none of them the custom-separated one.
    assertEquals(List.of("csv", "tsv", "html", "sql-insert", "sql-update", "xml", "json"), types);
  }
}
