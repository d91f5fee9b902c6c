/*
 * Table editor that assigns a database data source to each persistence unit of a facet. Rows are
 * Info objects built from the facet's units by reinitInfos. The second column edits a row's data
 * source through a combo box listing all sources known to DbPsiFacade. apply writes every row back
 * to the facet, rebuilds the rows, drops cached DOM annotations and restarts code analysis.
 * isModified resolves each unit's stored id again and compares the result with the row. The
 * selected row's data source and the facade are also published as data for the toolbar actions,
 * which appear only in standalone mode.
 */
package com.intellij.persistence.util;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.DataManager;
import com.intellij.ide.TypePresentationService;
import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.PersistenceMessages;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.table.TableView;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.xml.ElementPresentationManager;
import com.intellij.util.xml.highlighting.DomElementAnnotationsManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class UnitDataSourceSelectionComponent implements UnnamedConfigurable, TypeSafeDataProvider {
  private final PersistenceFacet myFacet;
  private final TableView<Info> myView;
  private final JPanel myPanel;
  private final DbPsiFacade myManager;

  /**
   * In standalone mode the toolbar is added and the rows are loaded at once; otherwise the table
   * stays empty until the host calls reset.
   */
  public UnitDataSourceSelectionComponent(final PersistenceFacet facet, boolean standaloneMode) {
    myFacet = facet;
    myManager = DbPsiFacade.getInstance(myFacet.getModule().getProject());
    // The first column's header is the display name of the facet's persistence-unit class. That
    // column is read-only and shows the row title next to the unit icon.
    ListTableModel<Info> tableModel = new ListTableModel<Info>(new ColumnInfo<Info, String>(TypePresentationService.getService()
      .getTypePresentableName(myFacet.getPersistenceUnitClass())) {
      @Override
      public TableCellRenderer getRenderer(final Info unitInfo) {
        return new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            setIcon(unitInfo.unitIcon);
            Color color = selected ? getForeground() : getForeground();
            int style = SimpleTextAttributes.STYLE_PLAIN;
            append((String)value, new SimpleTextAttributes(style, color));
          }
        };
      }

      @Override
      public boolean isCellEditable(Info info) {
        return false;
      }

      public String valueOf(Info item) {
        return item.unitName;
      }
    }, new ColumnInfo<Info, DbDataSourceElement>("Data Source") {
      public DbDataSourceElement valueOf(Info item) {
        return item.dataSource == null ? null : item.dataSource;
      }

      @Override
      public boolean isCellEditable(Info item) {
        return true;
      }

      @Override
      public TableCellRenderer getRenderer(final Info item) {
        return new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            DbDataSourceElement dataSourceElement = (DbDataSourceElement)value;
            // An empty cell shows no icon, and notNullize turns its missing name into empty text.
            setIcon(value == null? null : dataSourceElement.getIcon());
            append(StringUtil.notNullize(value == null ? null : (dataSourceElement.getName())), new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getForeground()));
          }
        };
      }

      @Override
      public TableCellEditor getEditor(Info item) {
        // A new editor is built on each call, so the combo box lists the data sources that exist
        // when editing starts; with the click count set to 1, a single click opens it.
        JComboBox comboBox = new JComboBox(); 
        DbUIUtil.configureDataSourceComboBox(comboBox, myManager.getDataSources());
        comboBox.setBorder(null);
        DefaultCellEditor editor = new DefaultCellEditor(comboBox);
        editor.setClickCountToStart(1);
        return editor;
      }

      @Override
      public void setValue(Info info, DbDataSourceElement dataSource) {
        // Editing changes only the row; the facet is updated later, in apply.
        info.dataSource = dataSource;
      }
    });
    tableModel.setSortable(true);
    myView = new TableView<Info>(tableModel);
    myView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    myPanel = new JPanel(new BorderLayout());
    myPanel.add(ScrollPaneFactory.createScrollPane(myView), BorderLayout.CENTER);
    if (standaloneMode) myPanel.add(createToolbar(), BorderLayout.NORTH);

    // Registering this component on the panel lets the toolbar actions, whose target is the table
    // inside the panel, obtain values through calcData.
    DataManager.registerDataProvider(myPanel, new TypeSafeDataProviderAdapter(this));

    configureDataSourceNames();

    if (standaloneMode) reset();
  }

  private void reinitInfos() {
    // A one-element array serves as a counter the anonymous function can increment. It numbers
    // unnamed units 1, 2, … in the facet's order; named units don't advance it.
    final int[] anonymousCounter = {0};
    List<Info> infos =
      ContainerUtil.mapNotNull(myFacet.getPersistenceUnits(), new Function<PersistencePackage, Info>() {
        public Info fun(final PersistencePackage persistenceUnit) {
          String datasourceName = myFacet.getDataSourceId(persistenceUnit);
          String unitName = persistenceUnit.getName().getValue();
          boolean anonymous = StringUtil.isEmpty(unitName);
          String title = anonymous ?
                         PersistenceMessages.message("anonymous.unit.title", ++anonymousCounter[0],
                                                     persistenceUnit.getContainingFile().getName()) : unitName;
          // The facet stores only a data-source id; here it is resolved to an element, and the row
          // keeps that element.
          return new Info(persistenceUnit, title, myManager.findDataSource(datasourceName));
        }
      });
    myView.getListTableModel().setItems(infos);
  }

  /**
   * Clears each row whose data source can no longer be found by its unique id, so the table
   * doesn't show a removed source, then repaints.
   */
  private void configureDataSourceNames() {
    for (Info info : myView.getListTableModel().getItems()) {
      if (info.dataSource != null) {
        if (myManager.findDataSource(info.dataSource.getUniqueId()) == null) {
          info.dataSource = null;
        }
      }
    }
    myView.repaint();
  }

  private JComponent createToolbar() {
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    actionGroup.add(EmptyAction.wrap(ActionManager.getInstance().getAction("DatabaseView.AddAction")));
    actionGroup.add(EmptyAction.wrap(ActionManager.getInstance().getAction("DatabaseView.SynchronizeAction")));
    actionGroup.add(EmptyAction.wrap(ActionManager.getInstance().getAction("DatabaseView.PropertiesAction")));
    ActionToolbar actionToolbar =
      ActionManager.getInstance().createActionToolbar("ProjectViewToolbar", actionGroup, true);
    actionToolbar.setTargetComponent(myView);
    JComponent component = actionToolbar.getComponent();
    component.setBorder(BorderFactory
                          .createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.darkGray), component.getBorder()));
    return component;
  }

  public void apply() throws ConfigurationException {
    for (Info info : myView.getListTableModel().getItems()) {
      // Rows whose unit is no longer valid are skipped, and a row without a data source clears the
      // stored id.
      if (info.unit.isValid()) myFacet.setDataSourceId(info.unit, info.dataSource == null ? null : info.dataSource.getUniqueId());
    }
    // The rows are rebuilt from what the facet now stores. Dropping cached annotations and
    // restarting the analyzer then makes highlighting re-check against the new assignments.
    reinitInfos();
    Project project = myFacet.getModule().getProject();
    DomElementAnnotationsManager.getInstance(project).dropAnnotationsCache();
    DaemonCodeAnalyzer.getInstance(project).restart();
  }

  public JComponent createComponent() {
    return myPanel;
  }

  public boolean isModified() {
    // Stops at the first row whose data source differs from the one resolved from the facet's
    // current id.
    for (Info info : myView.getListTableModel().getItems()) {
      // Compares with equals, so an element rebuilt for an unchanged id counts as the same.
      if (!Comparing.equal(info.dataSource, myManager.findDataSource(myFacet.getDataSourceId(info.unit)))) {
        return true;
      }
    }
    return false;
  }

  public void reset() {
    reinitInfos();
  }

  public void disposeUIResources() {
  }

  @Override
  public void calcData(final DataKey key, final DataSink sink) {
    // Both keys get the selected row's data source, which may be null; when no row is selected,
    // nothing is put.
    if (DatabaseDataKeys.DATA_SOURCE_CONTEXT.equals(key) || DatabaseDataKeys.DATA_SOURCE.equals(key)) {
      Info info = myView.getSelectedObject();
      if (info != null) {
        sink.put(key, info.dataSource);
      }
    }
    else if (DatabaseDataKeys.DB_PSI_FACADE.equals(key)) {
      sink.put(DatabaseDataKeys.DB_PSI_FACADE, myManager);
    }
  }

  /**
   * One table row. The unit, title and icon are fixed when the row is created, and only the data
   * source changes through the editor.
   */
  private class Info {
    final PersistencePackage unit;
    final String unitName;
    final Icon unitIcon;
    DbDataSourceElement dataSource;

    public Info(PersistencePackage unit, String unitName, DbDataSourceElement dataSource) {
      this.unit = unit;
      // The icon is looked up once here, not on every repaint.
      unitIcon = ElementPresentationManager.getIcon(unit);
      this.unitName = unitName;
      this.dataSource = dataSource;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      // Equality covers the data source, the unit and the title but not the icon; hashCode uses
      // the same three fields.
      if (o == null || getClass() != o.getClass()) return false;

      final Info info = (Info)o;

      if (dataSource != null ? !dataSource.equals(info.dataSource) : info.dataSource != null) return false;
      if (!unit.equals(info.unit)) return false;
      if (!unitName.equals(info.unitName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = unit.hashCode();
      result = 31 * result + unitName.hashCode();
      result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
      return result;
    }
  }
}
