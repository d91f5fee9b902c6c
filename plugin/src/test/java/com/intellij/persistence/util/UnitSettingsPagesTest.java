/*
 * Each test gets a fresh fixture holding the data source "shop", closed after the test. Both pages
 * go through chooseAndApply, which picks that data source in the unit's row and applies; the tests
 * then read the facet's mapping. The settings page is also reset to show that it reads the stored
 * choice back, and the assign dialog's page must raise the XML models' annotation modification
 * count.
 */
package com.intellij.persistence.util;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.ui.table.TableView;
import com.intellij.util.xml.highlighting.DomElementAnnotationsManager;
import host.jpa.JpaDataSourcesConfigurable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.swing.JComboBox;
import java.awt.Component;
import java.awt.Container;

import static org.junit.jupiter.api.Assertions.*;

/** The unit → data source pages (the facet's settings page and the assign dialog's); Apply keeps the choice. */
class UnitSettingsPagesTest {
  private final PersistenceFixture f = new PersistenceFixture();
  /**
   * Initialized after f because it is added to that fixture.
   */
  private final DbDataSourceElement myDataSource = f.addDataSource("shop");

  @AfterEach
  void close() {
    f.close();
  }

  @Test
  void theSettingsPageMapsTheUnitToTheChosenDataSource() throws Exception {
    UnitSettingMapConfigurable<?, ?> page = (UnitSettingMapConfigurable<?, ?>)new JpaDataSourcesConfigurable.Provider(f.project).createConfigurable();
    TableView<?> table = chooseAndApply(page);
    assertEquals(myDataSource.getUniqueId(), f.facet.getDataSourceId(f.unit));
    // reset reloads the table from the facet, so the cell holds the same data source instance that
    // was applied.
    page.reset();
    assertSame(myDataSource, table.getValueAt(0, 1));
  }

  @Test
  void theAssignDialogsPageMapsTheUnitAndDropsTheXmlModelsCaches() throws Exception {
    // Count read before applying; only an increase is checked.
    long drops = DomElementAnnotationsManager.getInstance(f.project).getModificationCount();
    chooseAndApply(new UnitDataSourceSelectionComponent(f.facet, true));
    assertEquals(myDataSource.getUniqueId(), f.facet.getDataSourceId(f.unit));
    assertTrue(DomElementAnnotationsManager.getInstance(f.project).getModificationCount() > drops);
  }

  /** Shows the page, picks the data source in the unit's row as a click on the cell does, and applies. */
  private TableView<?> chooseAndApply(UnnamedConfigurable page) throws Exception {
    // The component must exist before reset fills the table from the facet.
    TableView<?> table = table(page.createComponent());
    page.reset();
    assertEquals(1, table.getRowCount());
    // Column 1 holds the unit's data source, empty before the choice.
    assertNull(table.getValueAt(0, 1));
    assertTrue(table.editCellAt(0, 1));
    ((JComboBox<?>)table.getEditorComponent()).setSelectedItem(myDataSource);
    // Setting the combo item may already end editing; if not, stopCellEditing commits the value to
    // the model so that isModified sees it.
    if (table.isEditing()) assertTrue(table.getCellEditor().stopCellEditing());
    assertTrue(page.isModified());
    page.apply();
    assertFalse(page.isModified());
    return table;
  }

  /**
   * Depth-first search of the component tree that returns the first TableView, or null if none; a
   * component that is not a Container has no children to search.
   */
  private static TableView<?> table(Component component) {
    if (component instanceof TableView) return (TableView<?>)component;
    for (Component child : component instanceof Container ? ((Container)component).getComponents() : new Component[0]) {
      TableView<?> table = table(child);
      if (table != null) return table;
    }
    return null;
  }
}
