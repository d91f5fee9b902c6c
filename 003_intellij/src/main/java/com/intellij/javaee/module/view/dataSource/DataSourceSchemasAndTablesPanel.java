/*
 * Edits which database catalogs and schemas a data source loads, which of them resolve unqualified
 * references, and a table-name pattern. The constructor fills the selected and default sets from
 * the stored patterns. Each time the panel is shown, refreshSchemas lists catalogs and schemas
 * over a connection on a pooled thread and applies the result on the UI thread, guarded by a
 * settings key. Two checkbox columns edit the sets through MyColumnInfo, where entries ending in
 * ".*", and the bare "*", cover the rows they prefix. saveData writes the sets back after dropping
 * entries that a wildcard already covers.
 */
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
import com.intellij.persistence.database.DatabaseFamilyId;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.FieldPanel;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TableUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.OrderedSet;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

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
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class DataSourceSchemasAndTablesPanel {
  /**
   * Row standing for every catalog and schema. Each load adds it, checking it covers all rows, and
   * saveData drops it from the default schemas.
   */
  @NonNls private static final String NULL_SCHEMA = "*";

  private final DataSourceConfigurable myDialog;
  private FieldPanel myTablePattern;
  private JPanel myPanel;
  private TableView<String> mySchemasTable;
  /**
   * Key of the settings behind the last started load. refreshSchemas skips reloading while it
   * matches, and a background result is dropped if the key changed meanwhile.
   */
  private Object mySavedKey;
  /**
   * Schemas chosen for loading, edited by column 0. Case-insensitive, so stored patterns match
   * loaded names whatever their case.
   */
  private final Set<String> mySelectedSchemas = ContainerUtil.newTroveSet(CaseInsensitiveStringHashingStrategy.INSTANCE);
  /**
   * Schemas that resolve unqualified references, edited by column 2. A row can be toggled there
   * only while it is in mySelectedSchemas.
   */
  private final Set<String> myDefaultSchemas = ContainerUtil.newTroveSet(CaseInsensitiveStringHashingStrategy.INSTANCE);
  /**
   * Sorted patterns from the last finished load. While it is empty, saveData keeps entries it
   * cannot check.
   */
  private final OrderedSet<String> myAllSchemas = new OrderedSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);

  public DataSourceSchemasAndTablesPanel(DataSourceConfigurable dialog) {
    // Must run first: it creates myTablePattern and mySchemasTable, which the lines below use.
    $$$setupUI$$$();
    myDialog = dialog;
    myTablePattern.setLabelText(DatabaseMessages.message("label.text.edit.datasources.table.pattern"));

    LocalDataSource dataSource = myDialog.getDataSource();
    myTablePattern.setText(dataSource.getTablePattern());
    myTablePattern.createComponent();

    // Initial selections come from the stored data source, while loading later reads the dialog's
    // temporary data source.
    String schemas = dataSource.getSchemaPattern();
    if (schemas != null) {
      mySelectedSchemas.addAll(Arrays.asList(DatabaseSchemaLoader.splitSchemaPattern(schemas)));
    }

    String defSchemas = dataSource.getDefaultSchemas();
    if (defSchemas != null) {
      myDefaultSchemas.addAll(Arrays.asList(DatabaseSchemaLoader.splitSchemaPattern(defSchemas)));
    }

    setupSchemasTable();
  }

  private void setupSchemasTable() {
    new TableSpeedSearch(mySchemasTable);
    // Falls back to the generic dialect when none can be guessed, so the term lookups below always
    // have a dialect.
    DatabaseDialect dialect = ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(myDialog.getDataSource()), GenericDialect.INSTANCE);
    final String catalogTerm = dialect.getTypeDisplayName(DbElementType.CATALOG);
    final String schemaTerm = dialect.getTypeDisplayName(DbElementType.SCHEMA);
    // Title prefers the schema term, then the catalog term, then the SCHEMA element type's name.
    final String columnTitle = StringUtil.notNullize(schemaTerm, StringUtil.notNullize(catalogTerm, DbElementType.SCHEMA.getName()));
    // A dialect with neither catalogs nor schemas hides the table and never starts a load.
    boolean visible = catalogTerm != null || schemaTerm != null;
    mySchemasTable.setVisible(visible);
    mySchemasTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mySchemasTable.setCellSelectionEnabled(true);
    mySchemasTable.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo[]{
      new MyColumnInfo(" ", myAllSchemas, mySelectedSchemas),
      new ColumnInfo<String, String>("Available " + StringUtil.pluralize(columnTitle)) {
        public String valueOf(String s) {
          // Without a schema term, catalog-wide rows are shown without their ".*" suffix.
          return schemaTerm == null ? StringUtil.trimEnd(s, ".*") : s;
        }
      },
      new MyColumnInfo("Resolve unqualified references", mySelectedSchemas, myDefaultSchemas)
    }));
    ((JLabel)mySchemasTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
    TableUtil.setupCheckboxColumn(mySchemasTable, 0);
    // Blank until a load sets "No", "Loading" or "Error" text.
    mySchemasTable.getEmptyText().setText("");

    if (!visible) return;

    // Runs refreshSchemas on each show; the settings key keeps repeated shows from reconnecting.
    new UiNotifyConnector(myPanel, new Activatable() {
      public void showNotify() {
        refreshSchemas(columnTitle);
      }

      public void hideNotify() {}
    });
  }

  public void refreshSchemas(final String columnTitle) {
    final LocalDataSource tempDataSource = myDialog.getTempDataSource();
    // Without a driver class or URL there is nothing to connect to, so the rows and the key are
    // cleared.
    boolean emptyProps = StringUtil.isEmptyOrSpaces(tempDataSource.getDriverClass()) || StringUtil.isEmptyOrSpaces(tempDataSource.getUrl());
    if (emptyProps) {
      mySchemasTable.getListTableModel().setItems(Collections.<String>emptyList());
      mySavedKey = null;
    }
    final String schemaTermPlural = StringUtil.capitalize(StringUtil.pluralize(columnTitle));
    if (emptyProps) {
      mySchemasTable.getEmptyText().setText("No " + schemaTermPlural);
      return;
    }
    final Object newSavedUrl = createKey(tempDataSource);
    // Same driver, URL, user, password, classpath and VM options as the last load: keep the
    // current rows.
    if (Comparing.equal(mySavedKey, newSavedUrl)) return;
    mySchemasTable.getEmptyText().setText("Loading " + schemaTermPlural + "...");
    mySavedKey = newSavedUrl;
    final Ref<String> currentCatalogRef = Ref.create();
    // Captured here so the result is delivered in the dialog's modality, not after the dialog
    // closes.
    final ModalityState state = ModalityState.current();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        final List<String> rows = ContainerUtil.newArrayList();
        final Ref<Exception> exRef = Ref.create(null);
        Connection connection = null;
        try {
          connection = tempDataSource.getConnection(myDialog.getProject());
          // The finally block still posts, so a null connection ends with an empty list and the
          // "No ... Found" text.
          if (connection == null) return;
          Set<String> set = ContainerUtil.newTroveSet(CaseInsensitiveStringHashingStrategy.INSTANCE);
          DatabaseMetaData metaData = connection.getMetaData();
          tempDataSource.refreshDatabaseInfo(metaData);
          currentCatalogRef.set(connection.getCatalog());
          // Each pair adds a catalog-wide pattern and a catalog-plus-schema pattern; the
          // case-insensitive set folds repeats.
          for (DatabaseSchema pair : DatabaseSchemaLoader.getSchemasToLoad(connection, metaData, null, LoaderContext.loadAll(tempDataSource))) {
            set.add(LoaderContext.getPattern(pair.getCatalog(), null));
            set.add(LoaderContext.getPattern(pair.getCatalog(), pair.getName()));
          }
          set.add(NULL_SCHEMA);
          rows.addAll(set);
          Collections.sort(rows);
        }
        catch (Exception e) {
          exRef.set(e);
        } finally {
          // Runs after success, failure or a null connection; the Swing work is posted to the UI
          // thread.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              if (!Comparing.equal(mySavedKey, newSavedUrl)) {
                return; // settings changed since the time we started fetching
              }
              mySchemasTable.getEmptyText().setText(
                exRef.isNull() ? "No " + schemaTermPlural + " Found" : "Error Loading " + schemaTermPlural);
              // Cleared and refilled in place because column 0 holds this same set as its allowed
              // rows.
              myAllSchemas.clear();
              myAllSchemas.addAll(rows);
              mySchemasTable.getListTableModel().setItems(myAllSchemas);
              // Order matters: stored catalog-less names are matched first, defaults are guessed
              // only when nothing is selected, and then the sets' rows are checked.
              fixMissingCatalogName();
              setupDefaultSchemas(tempDataSource, currentCatalogRef.get());
              addNecessaryOnes(mySelectedSchemas, 0);
              addNecessaryOnes(myDefaultSchemas, 2);
              
              if (!exRef.isNull()) {
                myDialog.showErrorNotification(exRef.get());
              }
              else {
                myDialog.updateDatabaseInfo();
                myDialog.checkDriverPresence();
              }
              myDialog.fireStateChanged();
            }
          }, state);
          // Released on the pooled thread as soon as the update is posted, whatever the outcome.
          tempDataSource.releaseConnection(myDialog.getProject(), connection);
        }
      }
    });
  }

  /**
   * Swaps a stored entry that starts with "*." for the loaded entry that has a catalog, e.g.
   * "*.public" becomes "mydb.public". Only the first such entry in sorted order takes it over,
   * because the set loses the "*" form once it is swapped.
   */
  private void fixMissingCatalogName() {
    for (String s : myAllSchemas) {
      int dotIndex = s.indexOf('.');
      String nullizeCatalog = dotIndex > 0 ? NULL_SCHEMA + s.substring(dotIndex) : null;
      if (nullizeCatalog != null && mySelectedSchemas.remove(nullizeCatalog)) {
        mySelectedSchemas.add(s);
      }
    }
  }

  /**
   * Picks starting selections by database family, using the connection's current catalog and the
   * user name.
   */
  private void setupDefaultSchemas(@NotNull LocalDataSource dataSource, String currentCatalog) {
    // Runs only on a first setup; any existing choice is left as it is.
    if (!mySelectedSchemas.isEmpty() || !myDefaultSchemas.isEmpty()) return;

    DatabaseFamilyId familyId = DatabaseFamilyId.forDataSource(dataSource);
    List<String> toSelect = new ArrayList<String>();
    if (familyId.isOracle() || familyId.isDb2()) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, dataSource.getUsername()));
    } else if (familyId.isDerby()) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, dataSource.getUsername()));
      toSelect.add(LoaderContext.getPattern(currentCatalog, "app"));
    } else if (familyId.isTransactSql() || familyId.isMysql()) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, null));
    } else if (familyId.isPostgresql()) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, "public"));
      toSelect.add(LoaderContext.getPattern(currentCatalog, "pg_catalog"));
      toSelect.add(LoaderContext.getPattern(currentCatalog, dataSource.getUsername()));
    } else if (familyId.isHsqldb() || familyId.isH2()) {
      toSelect.add(LoaderContext.getPattern(currentCatalog, "public"));
    }

    // Guesses missing from the loaded list are skipped. Each found one is stored as its listed
    // entry and is both loaded and used for resolution.
    for (String s : toSelect) {
      int idx = myAllSchemas.indexOf(s);
      if (idx != -1) {
        String schema = myAllSchemas.get(idx);
        mySelectedSchemas.add(schema);
        myDefaultSchemas.add(schema);
      }
    }
  }

  /**
   * String key of every setting that affects the listed schemas; the password enters only through
   * its hash.
   */
  static Object createKey(@NotNull LocalDataSource dataSource) {
    StringBuilder cpString = new StringBuilder();
    for (SimpleClasspathElement cpe : dataSource.getClasspathElements()) {
      cpString.append(cpe.getClassesRootUrls()).append(";");
    }
    return "driver:" + dataSource.getDriverClass() + "; url:" + dataSource.getUrl() + "; user: " +
           dataSource.getUsername() + "password: " + StringHash.calc(dataSource.getPassword()) +
           "; cp:" + cpString + "; vm-options: " + dataSource.getVmOptions();
  }

  /**
   * Checks the given set's rows in a column through the table model, so MyColumnInfo.setValue also
   * expands wildcards.
   */
  private void addNecessaryOnes(Set<String> schemas, int columnIndex) {
    List<String> items = mySchemasTable.getListTableModel().getItems();
    // Iterates over a copy because setValueAt changes the same set.
    for (String schema : ArrayUtil.toStringArray(schemas)) {
      int rowIndex = items.indexOf(schema);
      if (rowIndex < 0) continue;
      mySchemasTable.getModel().setValueAt(true, rowIndex, columnIndex);
    }
  }

  public JPanel getComponent() {
    return myPanel;
  }

  public void saveData(LocalDataSource dataSource) {
    // Empty joins become null. "*" is kept for loading but stripped from defaults.
    dataSource.setSchemaPattern(StringUtil.nullize(DatabaseSchemaLoader.joinSchemaPattern(removeUnnecessaryOnes(mySelectedSchemas, true))));
    dataSource.setDefaultSchemas(StringUtil.nullize(DatabaseSchemaLoader.joinSchemaPattern(removeUnnecessaryOnes(myDefaultSchemas, false))));
    dataSource.setTablePattern(StringUtil.nullize(myTablePattern.getText()));
  }

  /**
   * Returns the sorted set without entries that earlier entries cover, e.g. ["db.*", "db.public",
   * "x.y"] gives ["db.*", "x.y"]. After a load, only entries in the loaded list stay.
   */
  private List<String> removeUnnecessaryOnes(Set<String> items, boolean allowAll) {
    List<String> selected = ContainerUtil.newArrayList(items);
    if (!allowAll) selected.remove(NULL_SCHEMA);
    if (!myAllSchemas.isEmpty()) { // keep only known entries once catalogs&schemas are loaded
      selected.retainAll(myAllSchemas);
    }
    Collections.sort(selected);
    int len = selected.size();
    // Compares each entry with those before it; after a removal, index and length step back so the
    // shifted entry is checked next.
    for (int i = 1; i < len; i++) {
      if (isPresent(selected.subList(0, i), selected.get(i))) {
        selected.remove(i);
        len--;
        i--;
      }
    }
    return selected;
  }

  /**
   * True when the entry is listed, when "*" is listed, or when some entry ending in ".*" is a
   * case-insensitive prefix, e.g. "db.*" covers "DB.public".
   */
  private static boolean isPresent(Collection<String> alreadySelected, String catalogSchema) {
    if (alreadySelected.contains(catalogSchema) || alreadySelected.contains(NULL_SCHEMA)) return true;
    for (String s : alreadySelected) {
      String prefix = s.endsWith(".*") ? s.substring(0, s.length() - 1) : null;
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
    // Creates the table before it is placed in the scroll pane below.
    createUIComponents();
    JPanel panel = new JPanel();
    myPanel = panel;
    // Two rows: the schema table in row 0, the table pattern field in row 1.
    panel.setLayout(new GridLayoutManager(2, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    FieldPanel fieldPanel = new FieldPanel();
    myTablePattern = fieldPanel;
    panel.add(fieldPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 0, null, new Dimension(250, -1), null));
    JScrollPane pane = new JBScrollPane();
    panel.add(pane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    pane.setViewportView(mySchemasTable);
  }

  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  /**
   * Checkbox column over one set: a row is editable if it is in the allowed set or is "*", and it
   * shows checked when the selected set covers it.
   */
  private class MyColumnInfo extends ColumnInfo<String, Boolean> {
    private final Set<String> myAllowedSchemas;
    private final Set<String> mySelectedSchemas;
    private BooleanTableCellRenderer myRenderer = new BooleanTableCellRenderer();
    private BooleanTableCellEditor myEditor = new BooleanTableCellEditor();

    public MyColumnInfo(String title, Set<String> allowedSchemas, Set<String> selectedSchemas) {
      super(title);
      myAllowedSchemas = allowedSchemas;
      mySelectedSchemas = selectedSchemas;
    }

    public Boolean valueOf(String s) {
      return isCellEditable(s) && isPresent(mySelectedSchemas, s);
    }

    public boolean isCellEditable(String s) {
      return myAllowedSchemas.contains(s) || NULL_SCHEMA.equals(s);
    }

    public void setValue(String s, Boolean value) {
      // Prefix covered by a wildcard row: "db.*" gives "db.", "*" gives "", which matches all
      // rows.
      String prefix = s.endsWith(".*") || NULL_SCHEMA.equals(s) ? s.substring(0, s.length() - 1) : null;
      if (Boolean.TRUE.equals(value)) {
        // Removing first makes the stored entry take this row's case.
        mySelectedSchemas.remove(s);
        mySelectedSchemas.add(s);
        if (prefix != null) {
          // Checking a wildcard also adds each allowed row it covers, so those rows stay selected
          // one by one.
          for (String schema : new ArrayList<String>(myAllowedSchemas)) {
            if (StringUtil.startsWithIgnoreCase(schema, prefix)) {
              mySelectedSchemas.remove(schema);
              mySelectedSchemas.add(schema);
            }
          }
        }
      }
      else {
        // Unchecking any row drops "*", plus the rows under a wildcard and any wildcard that
        // covers this row, e.g. unchecking "db.public" removes "db.*".
        mySelectedSchemas.remove(s);
        mySelectedSchemas.remove(NULL_SCHEMA);
        for (String schema : new ArrayList<String>(myAllowedSchemas)) {
          if ((prefix != null && StringUtil.startsWithIgnoreCase(schema, prefix)) ||
              (schema.endsWith(".*") && StringUtil.startsWithIgnoreCase(s, schema.substring(0, schema.length() - 1)))) {
            mySelectedSchemas.remove(schema);
          }
        }
      }
      // One click can change many rows, so the whole table is repainted.
      mySchemasTable.revalidate();
      mySchemasTable.repaint();
    }

    public TableCellRenderer getRenderer(String s) {
      return myRenderer;
    }

    public TableCellEditor getEditor(String o) {
      return myEditor;
    }
  }

}
