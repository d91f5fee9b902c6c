package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.DatabaseSchema;
import com.intellij.javaee.dataSource.DatabaseSchemaLoader;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringHash;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.Db2Dialect;
import com.intellij.persistence.database.dialects.DerbyDialect;
import com.intellij.persistence.database.dialects.H2Dialect;
import com.intellij.persistence.database.dialects.HsqldbDialect;
import com.intellij.persistence.database.dialects.MysqlDialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.SybaseDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.FieldPanel;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.OrderedSet;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import gnu.trove.THashSet;

import java.awt.Dimension;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NonNls;

/**
 * Panel for choosing which catalog/schema patterns are scanned and which of them are defaults. All
 * schema sets compare case-insensitively.
 */
public class DataSourceSchemasAndTablesPanel {
  /**
   * Row meaning "everything"; the setters and isPresent treat it as covering every schema.
   */
  @NonNls private static final String NULL_SCHEMA = "*";

  private final DataSourcePropertiesDialog myDialog;
  private FieldPanel myTablePattern;
  private JPanel myPanel;
  private TableView<String> mySchemasTable;

  private Object mySavedKey;

  private Set<String> mySelectedSchemas = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
  private Set<String> myDefaultSchemas = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
  private final OrderedSet<String> myAllSchemas = new OrderedSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);

  public DataSourceSchemasAndTablesPanel(DataSourcePropertiesDialog dialog) {
    $$$setupUI$$$();
    myDialog = dialog;
    myTablePattern.setLabelText(DatabaseMessages.message("label.text.edit.datasources.table.pattern"));
    myTablePattern.setText(myDialog.getTempDataSource().getTablePattern());
    myTablePattern.createComponent();
    new UiNotifyConnector(myPanel, new Activatable.Adapter() {
      public void showNotify() {
        refreshSchemas();
      }
    });

    String schemas = myDialog.getTempDataSource().getSchemaName();
    if (schemas != null) {
      // Stored lists may be separated by spaces or commas; saveData always writes them back
      // space-separated.
      mySelectedSchemas.addAll(Arrays.asList(schemas.split("[\\s,]+")));
    }
    String defSchemas = myDialog.getTempDataSource().getDefaultSchemas();
    if (defSchemas != null) {
      myDefaultSchemas.addAll(Arrays.asList(defSchemas.split("[\\s,]+")));
    }

    setupTableModel();
  }

  private void setupTableModel() {
    new TableSpeedSearch(mySchemasTable);
    mySchemasTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mySchemasTable.setCellSelectionEnabled(true);
    mySchemasTable.setModelAndUpdateColumns(new ListTableModel(
      new ColumnInfo<String, String>("Schemas") {
        @Override
        public String valueOf(String s) {
          return s;
        }
      },
      new MyColumnInfo("Scan for Tables", myAllSchemas, mySelectedSchemas),
      new MyColumnInfo("Make Default", mySelectedSchemas, myDefaultSchemas)));
  }

  /**
   * Runs each time the panel is shown. It first pushes the dialog's current values into the temp
   * data source so that the cache key and the connection reflect unsaved edits.
   */
  final void refreshSchemas() {
    myDialog.saveData(myDialog.getTempDataSource());

    boolean emptyProps = StringUtil.isEmptyOrSpaces(myDialog.getTempDataSource().getDriverClass()) ||
                         StringUtil.isEmptyOrSpaces(myDialog.getTempDataSource().getUrl());
    if (emptyProps) {
      mySchemasTable.getListTableModel().setItems(Collections.<String>emptyList());
      mySavedKey = null;
    }

    mySchemasTable.getEmptyText().setText(emptyProps ? "No Schemas" :  "Loading Schemas...");
    if (emptyProps) return;
    final Object newSavedUrl = createKey(myDialog.getTempDataSource());
    // Connection settings are unchanged since the last load, so the rows already loaded stay.
    if (Comparing.equal(mySavedKey, newSavedUrl)) {
      return;
    }

    // The key is set before the load starts, so a later refresh with other settings makes this
    // load's result stale.
    mySavedKey = newSavedUrl;

    final Ref<String> currentCatalogRef = Ref.create();
    final ModalityState state = ModalityState.current();
    // Metadata is read on a pooled thread to keep the UI thread free. The result is applied
    // through invokeLater in the captured modality, so the dialog gets it while it is open.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        final ArrayList<String> rows = new ArrayList<String>();
        final Ref<Exception> exRef = Ref.create((Exception)null);
        Connection connection = null;
        final LocalDataSource dataSource = myDialog.getTempDataSource();
        try {
          connection = dataSource.getConnection(myDialog.getProject());
          // The finally block below still posts the UI update and releases the null connection.
          if (connection == null) return;

          THashSet<String> set = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
          DatabaseMetaData metaData = connection.getMetaData();
          dataSource.refreshDatabaseInfo(metaData);
          currentCatalogRef.set(connection.getCatalog());
          for (DatabaseSchema databaseSchema : DatabaseSchemaLoader.getSchemasToLoad(connection, metaData, null,
                                                                                     LoaderContext.loadAll(dataSource))) {
            // For each catalog both the catalog-wide pattern and the catalog+schema pattern are
            // added; the case-insensitive set merges duplicates.
            set.add(LoaderContext.getPattern(databaseSchema.getCatalog(), null));
            set.add(LoaderContext.getPattern(databaseSchema.getCatalog(), databaseSchema.getName()));
          }
          rows.addAll(set);
          rows.add(NULL_SCHEMA);
          Collections.sort(rows);
        }
        catch (Exception e) {
          exRef.set(e);
        }
        finally {
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              // Drops a result whose connection settings no longer match the current key, so an
              // old load cannot overwrite a newer one.
              if (!Comparing.equal(mySavedKey, newSavedUrl)) return;

              mySchemasTable.getEmptyText().setText(exRef.isNull() ? "No Schemas Found" : "Error Loading Schemas from the Database");

              myAllSchemas.clear();
              myAllSchemas.addAll(rows);
              mySchemasTable.getListTableModel().setItems(myAllSchemas);
              // Defaults are chosen only after myAllSchemas is filled, because setupDefaultSchemas
              // picks entries from it.
              setupDefaultSchemas(dataSource, currentCatalogRef.get());
              // Pushes the saved selections into the model cell by cell so that any wildcard in
              // them spreads to the rows it covers; columns 1 and 2 are "Scan for Tables" and
              // "Make Default".
              addNecessaryOnes(mySelectedSchemas, 1);
              addNecessaryOnes(myDefaultSchemas, 2);

              if (!exRef.isNull()) {
                myDialog.showErrorNotification(exRef.get(), myPanel);
              }
            }
          }, state);
          dataSource.releaseConnection(myDialog.getProject(), connection);
        }
      }
    });
  }

  /**
   * Guesses a starting selection from the dialect only when the user has chosen nothing in either
   * column. A guess is used only if the loaded list contains it, and the list's own spelling is
   * kept.
   */
  private void setupDefaultSchemas(LocalDataSource dataSource, String currentCatalog) {
    if (!mySelectedSchemas.isEmpty() || !myDefaultSchemas.isEmpty()) return;

    DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(dataSource);
    List<String> toSelect = new ArrayList<String>();
    if (dialect == OracleDialect.INSTANCE || dialect == Db2Dialect.INSTANCE || dialect == DerbyDialect.INSTANCE) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, dataSource.getUsername()));
    }
    else if (dialect == TsqlDialect.INSTANCE || dialect == SybaseDialect.INSTANCE || dialect == MysqlDialect.INSTANCE) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, null));
    }
    else if (dialect == PostgresqlDialect.INSTANCE) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, "public"));
      toSelect.add(LoaderContext.getPattern(currentCatalog, dataSource.getUsername()));
    }
    else if (dialect == HsqldbDialect.INSTANCE || dialect == H2Dialect.INSTANCE) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, "public"));
    }

    for (String s : toSelect) {
      int idx = myAllSchemas.indexOf(s);
      if (idx != -1) {
        mySelectedSchemas.add(myAllSchemas.get(idx));
      }
    }
  }

  /**
   * The password goes into the key only as a hash. Any change to driver, URL, user or password
   * makes a new key and so a reload.
   */
  private static Object createKey(LocalDataSource dataSource) {
    return "driver:" +  dataSource.getDriverClass() + "; url:" + dataSource.getUrl() + "; user: " +  dataSource.getUsername() +
            "password: " + StringHash.calc(dataSource.getPassword());
  }

  /**
   * Checkbox column. A row can be ticked only if the allowed set contains it, so "Make Default" is
   * limited to schemas already selected for scanning.
   */
  private class MyColumnInfo extends ColumnInfo<String, Boolean> {
    private final Set<String> myAllowedSchemas;
    private final Set<String> mySelectedSchemas;
    private BooleanTableCellRenderer myRenderer = new BooleanTableCellRenderer();
    private BooleanTableCellEditor myEditor = new BooleanTableCellEditor();

    public MyColumnInfo(String column, Set<String> allowedSchemas, Set<String> selectedSchemas) {
      super(column);
      myAllowedSchemas = allowedSchemas;
      mySelectedSchemas = selectedSchemas;
    }

    @Override
    public Boolean valueOf(String s) {
      return isCellEditable(s) && isPresent(mySelectedSchemas, s);
    }

    @Override
    public boolean isCellEditable(String s) {
      return myAllowedSchemas.contains(s) || NULL_SCHEMA.equals(s);
    }

    @Override
    public void setValue(String s, Boolean value) {
      // For "X.*" or "*" the trailing star is dropped to get a prefix, so "db.*" gives "db." and
      // "*" gives "". An empty prefix matches every schema.
      String prefix = s.endsWith(".*") || NULL_SCHEMA.equals(s) ? s.substring(0, s.length()-1) : null;
      if (Boolean.TRUE.equals(value)) {
        // Removing before adding lets the entry take the case of the row just ticked, since the
        // set ignores case.
        mySelectedSchemas.remove(s);
        mySelectedSchemas.add(s);

        if (prefix != null) {
          for (String schema : new ArrayList<String>(myAllowedSchemas)) {
            if (StringUtil.startsWithIgnoreCase(schema, prefix)) {
              mySelectedSchemas.remove(schema);
              mySelectedSchemas.add(schema);
            }
          }
        }
      }
      else {
        mySelectedSchemas.remove(s);
        // Unticking any row also drops "*" and every wildcard that covers the row, because
        // isPresent would otherwise still show it ticked.
        mySelectedSchemas.remove(NULL_SCHEMA);

        for (String schema : new ArrayList<String>(myAllowedSchemas)) {
          if ((prefix != null && StringUtil.startsWithIgnoreCase(schema, prefix)) ||
              (schema.endsWith(".*") && StringUtil.startsWithIgnoreCase(s, schema.substring(0, schema.length()-1)))) {
            mySelectedSchemas.remove(schema);
          }
        }
      }
      mySchemasTable.revalidate();
      mySchemasTable.repaint();
    }

    @Override
    public TableCellRenderer getRenderer(String s) {
      return myRenderer;
    }

    @Override
    public TableCellEditor getEditor(String s) {
      return myEditor;
    }
  }

  /**
   * Sets each saved entry through the model so that MyColumnInfo.setValue applies its wildcard
   * rules; entries with no matching row are skipped.
   */
  private void addNecessaryOnes(Set<String> schemas, int columnIndex) {
    List<String> items = mySchemasTable.getListTableModel().getItems();
    // Iterates over a copy because setValue changes the same set.
    for (String schema : ArrayUtil.toStringArray(schemas)) {
      int rowIndex = items.indexOf(schema);
      if (rowIndex >= 0) {
        mySchemasTable.getModel().setValueAt(true, rowIndex, columnIndex);
      }
    }
  }

  public JPanel getComponent() {
    return myPanel;
  }

  public void saveData(LocalDataSource dataSource) {
    dataSource.setSchemaName(StringUtil.join(removeUnnecessaryOnes(mySelectedSchemas, true), " "));
    dataSource.setDefaultSchemas(StringUtil.join(removeUnnecessaryOnes(myDefaultSchemas, false), " "));
    dataSource.setTablePattern(myTablePattern.getText());
  }

  // Drops entries that are already covered by an earlier entry or wildcard pattern
  private ArrayList<String> removeUnnecessaryOnes(Set<String> items, boolean allowAll) {
    ArrayList<String> selected = new ArrayList<String>(items);
    // "*" is allowed in the scan list but never among the defaults.
    if (!allowAll) {
      selected.remove(NULL_SCHEMA);
    }

    if (!myAllSchemas.isEmpty()) {
      // Entries missing from the loaded list are dropped. When nothing has been loaded, all
      // entries are kept so saving does not erase them.
      selected.retainAll(myAllSchemas);
    }
    Collections.sort(selected);
    // After sorting, "*" and a wildcard such as "db.*" come before the entries they cover. Any
    // entry covered by an earlier one is removed, and i and len are moved back so the list is not
    // overrun.
    for (int i = 1, len = selected.size(); i < len; i++) {
      String schema = selected.get(i);
      if (isPresent(selected.subList(0, i), schema)) {
        selected.remove(i);
        len--;
        i--;
      }
    }
    return selected;
  }

  /**
   * True if the entry is listed itself, if "*" is present, or if a "prefix.*" entry starts it,
   * ignoring case.
   */
  private static boolean isPresent(Collection<String> alreadySelected, String catalogSchema) {
    if (alreadySelected.contains(catalogSchema) || alreadySelected.contains(NULL_SCHEMA)) {
      return true;
    }

    for (String s : alreadySelected) {
      String prefix = s.endsWith(".*") ? s.substring(0, s.length()-1) : null;
      if (prefix != null && StringUtil.startsWithIgnoreCase(catalogSchema, prefix)) {
        return true;
      }
    }
    return false;
  }

  private void createUIComponents() {
    mySchemasTable = new TableView<String>();
  }

  private void $$$setupUI$$$() {
    createUIComponents();
    myPanel = new JPanel();
    myPanel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));

    myTablePattern = new FieldPanel();
    myPanel.add(myTablePattern, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null));

    JScrollPane scrollPane = new JBScrollPane();
    myPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    scrollPane.setViewportView(mySchemasTable);

    JLabel label = new JLabel();
    label.setText("Choose Schemas to scan for tables and assign any of them as default:");
    myPanel.add(label, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

}
