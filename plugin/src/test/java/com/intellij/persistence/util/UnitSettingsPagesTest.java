package com.intellij.persistence.util;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.ui.table.TableView;
import com.intellij.util.xml.highlighting.DomElementAnnotationsManager;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import java.awt.Component;
import java.awt.Container;

import static org.junit.jupiter.api.Assertions.*;

/** Job 19: the facet's settings pages map each unit to a data source; Apply keeps the choice. */
class UnitSettingsPagesTest {
  private final PersistenceFixture f = new PersistenceFixture();
  private final DbDataSourceElement myDataSource;

  UnitSettingsPagesTest() {
    LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(f.project, null, "shop");
    ds.setUrl("jdbc:h2:mem:shop");
    DataSourceManager.getInstance(f.project).addDataSource(ds);
    myDataSource = DbPsiFacade.getInstance(f.project).findDataSource(ds.getUniqueId());
  }

  @AfterEach
  void close() {
    f.close();
  }

  @Test
  void theUnitDataSourcePageMapsTheUnitToTheChosenDataSource() throws Exception {
    UnitDataSourceSelectionComponent page = new UnitDataSourceSelectionComponent(f.facet, true);
    TableView<?> table = table(page.createComponent());
    assertEquals("shop", table.getValueAt(0, 0));
    assertNull(table.getValueAt(0, 1));
    choose(table, myDataSource);
    assertTrue(page.isModified());
    long drops = DomElementAnnotationsManager.getInstance(f.project).getModificationCount();
    page.apply();
    assertEquals(myDataSource.getUniqueId(), f.facet.getDataSourceId(f.unit));
    assertFalse(page.isModified());
    assertTrue(DomElementAnnotationsManager.getInstance(f.project).getModificationCount() > drops);

    UnitDataSourceSelectionComponent again = new UnitDataSourceSelectionComponent(f.facet, false);
    TableView<?> shown = table(again.createComponent());
    assertEquals(0, shown.getRowCount());
    again.reset();
    assertSame(myDataSource, shown.getValueAt(0, 1));
  }

  @Test
  void aUnitSettingMapAppliesToValidUnitsAndTitlesUnnamedOnes() throws Exception {
    PersistenceFixture.Unit unnamed = f.new Unit("");
    f.facet.units.add(unnamed);
    DataSourceMap page = new DataSourceMap(f.facet);
    TableView<?> table = table(page.createComponent());
    page.reset();
    assertEquals("<anonymous #1> (Shop.java)", unitTitle(table, 1));
    choose(table, myDataSource);
    f.unit.valid = false;
    table.getModel().setValueAt(myDataSource, 1, 1);
    assertTrue(page.isModified());
    page.apply();
    assertNull(f.facet.getDataSourceId(f.unit));
    assertEquals(myDataSource.getUniqueId(), f.facet.getDataSourceId(unnamed));
  }

  /** A model plug-in's page of a unit setting: here, each unit's data source. */
  static class DataSourceMap extends UnitSettingMapConfigurable<PersistenceFixture.TestFacet, DbDataSourceElement> {
    DataSourceMap(PersistenceFixture.TestFacet facet) {
      super(facet);
    }

    protected void configureValueEditorCombo(ComboBox comboBox) {
      DbUIUtil.configureDataSourceComboBox(comboBox, DbPsiFacade.getInstance(myFacet.getModule().getProject()).getDataSources());
    }

    protected void customizeValueRenderer(ComboBox comboBox, DbDataSourceElement value) {
    }

    @NotNull
    protected String getValueColumnName() {
      return "Data Source";
    }

    protected DbDataSourceElement getSettingValue(PersistencePackage unit) {
      return DbPsiFacade.getInstance(myFacet.getModule().getProject()).findDataSource(myFacet.getDataSourceId(unit));
    }

    protected void setSettingValue(PersistencePackage unit, DbDataSourceElement value) {
      myFacet.setDataSourceId(unit, value == null ? null : value.getUniqueId());
    }

    public String getDisplayName() {
      return "Data Sources";
    }

    public String getHelpTopic() {
      return null;
    }
  }

  private static String unitTitle(TableView<?> table, int row) {
    Component c = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0);
    return ((JLabel)c).getText();
  }

  /** Picks the data source in the row's combo box, as a click on the cell does. */
  private static void choose(TableView<?> table, DbDataSourceElement dataSource) {
    assertTrue(table.editCellAt(0, 1));
    JComboBox<?> combo = (JComboBox<?>)table.getEditorComponent();
    combo.setSelectedItem(dataSource);
    if (table.isEditing()) assertTrue(table.getCellEditor().stopCellEditing());
    assertSame(dataSource, table.getValueAt(0, 1));
  }

  private static TableView<?> table(Component component) {
    if (component instanceof TableView) return (TableView<?>)component;
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        TableView<?> table = table(child);
        if (table != null) return table;
      }
    }
    return null;
  }
}
