/*
 * A panel in the data source dialog that lists database schemas and lets the user tick which ones
 * to scan for tables and which ones to make default, with a table-pattern field below. Schemas
 * load on a pooled thread whenever the panel is shown, using the dialog's temporary data source.
 * The result is applied on the UI thread only if the connection settings key has not changed since
 * the request. Three case-insensitive sets are shared with the table columns: myAllSchemas holds
 * the rows, mySelectedSchemas backs the scan column, and myDefaultSchemas backs the default
 * column, which can only tick rows already in the selected set. saveData writes the sets back as
 * space-separated strings after pruning entries already covered by a wildcard.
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.OrderedSet;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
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

public class DataSourceSchemasAndTablesPanel {
  /**
   * A row meaning every schema; isPresent treats it as covering any entry, and a successful load
   * always adds it to the rows.
   */
  @NonNls private static final String NULL_SCHEMA = "*";

  final DataSourceConfigurable myDialog;
  private FieldPanel myTablePattern;
  private JPanel myPanel;
  private TableView<String> mySchemasTable;
  /**
   * Key of the connection settings whose schemas were last requested; setting it to null makes the
   * next refresh load again.
   */
  private Object mySavedKey;
  /**
   * These sets use case-insensitive hashing, so "PUBLIC" and "public" count as one entry.
   */
  private Set<String> mySelectedSchemas = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
  private Set<String> myDefaultSchemas = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
  private OrderedSet<String> myAllSchemas = new OrderedSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);

  public DataSourceSchemasAndTablesPanel(final DataSourceConfigurable dialog) {
    $$$setupUI$$$();
    myDialog = dialog;
    myTablePattern.setLabelText(DatabaseMessages.message("label.text.edit.datasources.table.pattern"));
    LocalDataSource dataSource = myDialog.getDataSource();
    myTablePattern.setText(dataSource.getTablePattern());
    myTablePattern.createComponent();
    myTablePattern.setChangeListener(new Runnable() {
      public void run() {
        dialog.checkDriverPresence();
      }
    });
    // showNotify runs each time the panel becomes visible, so schemas refresh then; focus moves to
    // the table only the first time.
    new UiNotifyConnector(myPanel, new Activatable.Adapter() {
      boolean requestFocus = true;
      public void showNotify() {
        refreshSchemas();
        if (requestFocus) {
          requestFocus = false;
          mySchemasTable.requestFocus();
        }
      }
    });
    String schemas = dataSource.getSchemaName();
    if (schemas != null) {
      // Stored names are split on runs of whitespace or commas, so "A, B C" gives A, B and C;
      // saveData writes them joined by spaces.
      mySelectedSchemas.addAll(Arrays.asList(schemas.split("[\\s,]+")));
    }
    String defSchemas = dataSource.getDefaultSchemas();
    if (defSchemas != null) {
      myDefaultSchemas.addAll(Arrays.asList(defSchemas.split("[\\s,]+")));
    }
    setupTableModel();
  }

  private void setupTableModel() {
    new TableSpeedSearch(mySchemasTable);
    mySchemasTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mySchemasTable.setCellSelectionEnabled(true);
    // Column 1 ticks any row in myAllSchemas into mySelectedSchemas; column 2 ticks only selected
    // rows into myDefaultSchemas. addNecessaryOnes relies on these indices.
    mySchemasTable.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo[]{
      new ColumnInfo<String, String>("Schemas") {
        public String valueOf(final String s) {
          return s;
        }
      },
      new MyColumnInfo("Scan for Tables", myAllSchemas, mySelectedSchemas),
      new MyColumnInfo("Make Default", mySelectedSchemas, myDefaultSchemas)
    }));
  }

  public void refreshSchemas() {
    final LocalDataSource tempDataSource = myDialog.getTempDataSource();
    boolean emptyProps = StringUtil.isEmptyOrSpaces(tempDataSource.getDriverClass()) ||
      StringUtil.isEmptyOrSpaces(tempDataSource.getUrl());
    // With no driver class or URL, the table is emptied and the key cleared, so the next call
    // after they are filled in loads again.
    if (emptyProps) {
      mySchemasTable.getListTableModel().setItems(Collections.<String>emptyList());
      mySavedKey = null;
    }
    mySchemasTable.getEmptyText().setText(emptyProps ? "No Schemas" : "Loading Schemas...");
    if (emptyProps) return;
    final Object newSavedUrl = createKey(tempDataSource);
    // Unchanged settings skip the reload, so showing the panel again does not reconnect.
    if (Comparing.equal(mySavedKey, newSavedUrl)) return;
    mySavedKey = newSavedUrl;
    final Ref<String> currentCatalogRef = Ref.create();
    // Captured so the UI update below runs in the dialog's modality rather than waiting for the
    // dialog to close.
    final ModalityState state = ModalityState.current();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        final ArrayList<String> rows = new ArrayList<String>();
        final Ref<Exception> exRef = Ref.<Exception>create(null);
        Connection connection = null;
        try {
          connection = tempDataSource.getConnection(myDialog.getProject());

          // Returning here still runs the finally block, so the table is filled with no rows and
          // no error is shown.
          if (connection == null) return;

          Set<String> schemas = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
          DatabaseMetaData metaData = connection.getMetaData();
          tempDataSource.refreshDatabaseInfo(metaData);
          currentCatalogRef.set(connection.getCatalog());
          for (DatabaseSchema pair : DatabaseSchemaLoader.getSchemasToLoad(connection, metaData, null,
                                                                           LoaderContext.loadAll(tempDataSource))) {
            // Each loaded schema adds both its catalog-only pattern and its catalog-plus-schema
            // pattern, so a whole catalog can be ticked as one row.
            schemas.add(LoaderContext.getPattern(pair.getCatalog(), null));
            schemas.add(LoaderContext.getPattern(pair.getCatalog(), pair.getName()));
          }
          rows.addAll(schemas);
          // Added only after a successful read; if an exception is thrown before this point, the
          // rows stay empty.
          rows.add(NULL_SCHEMA);
          Collections.sort(rows);
        }
        catch (Exception e) {
          exRef.set(e);
        }
        finally {
          // Posting from the finally block means the table is updated on success, on failure and
          // on a null connection alike; the connection is released afterwards on this worker
          // thread.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              // Drops the result if a later refresh started a load for other settings, so only the
              // newest request fills the table.
              if (!Comparing.equal(mySavedKey, newSavedUrl)) return;
              mySchemasTable.getEmptyText().setText(exRef.isNull() ? "No Schemas Found":"Error Loading Schemas from the Database");
              // Refilled in place because the scan column's MyColumnInfo keeps a reference to this
              // same set.
              myAllSchemas.clear();
              myAllSchemas.addAll(rows);
              mySchemasTable.getListTableModel().setItems(myAllSchemas);
              // Order matters: catalog names are repaired first, defaults are guessed only when
              // nothing is chosen, and then the stored choices are ticked through the model.
              fixMissingCatalogName();
              setupDefaultSchemas(tempDataSource, currentCatalogRef.get());
              addNecessaryOnes(mySelectedSchemas, 1);
              addNecessaryOnes(myDefaultSchemas, 2);
              if (!exRef.isNull()) {
                myDialog.showErrorNotification(exRef.get());
              }
              else {
                myDialog.checkDriverPresence();
              }
            }
          }, state);
          tempDataSource.releaseConnection(myDialog.getProject(), connection);
        }
      }
    });
  }

  /**
   * For each row with a dot after its first character, a selected entry with the same suffix under
   * the "*" catalog is replaced by that row; for example, a stored "*.HR" becomes "XE.HR" when the
   * row "XE.HR" is loaded.
   */
  private void fixMissingCatalogName() {
    for (String s : myAllSchemas) {
      int dotIndex = s.indexOf('.');
      final String nullizeCatalog = dotIndex > 0 ? NULL_SCHEMA + s.substring(dotIndex) : null;
      if (nullizeCatalog != null && mySelectedSchemas.remove(nullizeCatalog)) {
        mySelectedSchemas.add(s);
      }
    }
  }

  /**
   * Runs only when both sets are empty, and picks a starting selection from the guessed dialect.
   * Oracle, DB2 and Derby use the user's schema. T-SQL, Sybase and MySQL use the whole current
   * catalog. PostgreSQL uses "public" plus the user's schema, and HSQLDB and H2 use "public".
   * Candidates that match no loaded row are ignored.
   */
  private void setupDefaultSchemas(final LocalDataSource dataSource, final String currentCatalog) {
    if (!mySelectedSchemas.isEmpty() || !myDefaultSchemas.isEmpty()) {
      return;
    }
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
      final int idx = myAllSchemas.indexOf(s);
      if (idx != -1) {
        mySelectedSchemas.add(myAllSchemas.get(idx));
      }
    }
  }

  /**
   * Any change to driver, URL, user, password, classpath roots or VM options yields a different
   * key and so forces a reload; the password enters only as its StringHash value.
   */
  private static Object createKey(LocalDataSource tempDataSource) {
    StringBuilder cpString = new StringBuilder();
    for (SimpleClasspathElement cpe: tempDataSource.getClasspathElements()) {
      cpString.append(cpe.getClassesRootUrls()).append(";");
    }
    return
      "driver:" + tempDataSource.getDriverClass() +
      "; url:" + tempDataSource.getUrl() +
      "; user: " + tempDataSource.getUsername() +
      "password: " + StringHash.calc(tempDataSource.getPassword()) +
      "; cp:" + cpString +
      "; vp-options: " + tempDataSource.getVmOptions();
  }


  /**
   * Ticks each listed schema that is present as a row; setting the value through the model reaches
   * the column's setValue, which can change the set, so the loop runs over an array copy.
   */
  private void addNecessaryOnes(Set<String> schemas, int columnNumber) {
    List<String> list = mySchemasTable.getListTableModel().getItems();
    for (String s : ArrayUtil.toStringArray(schemas)) {
      int row = list.indexOf(s);
      if (row >= 0) {
        mySchemasTable.getModel().setValueAt(Boolean.TRUE, row, columnNumber);
      }
    }
  }

  public JPanel getComponent() {
    return myPanel;
  }

  /**
   * An empty set is stored as null, and a blank table pattern is stored as null as well.
   */
  public void saveData(final LocalDataSource dataSource) {
    dataSource.setSchemaName(mySelectedSchemas.isEmpty() ? null : StringUtil.join(removeUnnecessaryOnes(mySelectedSchemas, true), " "));
    dataSource.setDefaultSchemas(myDefaultSchemas.isEmpty() ? null : StringUtil.join(removeUnnecessaryOnes(myDefaultSchemas, false), " "));
    dataSource.setTablePattern(StringUtil.nullize(myTablePattern.getText()));
  }

  /**
   * Copies the set, drops "*" unless allowAll, keeps only loaded rows once any rows exist, sorts,
   * and then removes each entry covered by an earlier one. For example, ["A.*", "A.X", "B.Y"]
   * becomes ["A.*", "B.Y"]. Because "*" sorts before letters and digits, a kept "*" reduces the
   * list to itself alone.
   */
  private List<String> removeUnnecessaryOnes(final Set<String> items, boolean allowAll) {
    List<String> selected = ContainerUtil.newArrayList(items);
    if (!allowAll) {
      selected.remove(NULL_SCHEMA);
    }
    if (!myAllSchemas.isEmpty()) {
      selected.retainAll(myAllSchemas);
    }
    Collections.sort(selected);
    int len = selected.size();
    for (int i = 1; i < len; i++) {
      if (isPresent(selected.subList(0, i), selected.get(i))) {
        // Decrementing both len and i re-checks position i, which now holds the next element.
        selected.remove(i);
        len--;
        i--;
      }
    }
    return selected;
  }

  /**
   * Covered means an exact match by the collection's own contains, which is case-insensitive for
   * the strategy sets but not for the sublist from removeUnnecessaryOnes. An entry is also covered
   * when "*" is present, or when an entry ending in ".*" has text before its "*" that starts the
   * name, ignoring case.
   */
  private static boolean isPresent(Collection<String> alreadySelected, String catalogSchema) {
    if (alreadySelected.contains(catalogSchema) || alreadySelected.contains(NULL_SCHEMA)) {
      return true;
    }
    for (String s : alreadySelected) {
      final String prefix = s.endsWith(".*") ? s.substring(0, s.length() - 1) : null;
      if (prefix != null && StringUtil.startsWithIgnoreCase(catalogSchema, prefix)) {
        return true;
      }
    }
    return false;
  }

  private void createUIComponents() {
    mySchemasTable = new TableView<String> ();
  }

  /**
   * Builds a three-row grid: the instruction label on top, the scrolling schema table in the
   * middle, and the table-pattern field at the bottom.
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    JPanel panel = new JPanel();
    myPanel = panel;
    panel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    FieldPanel fieldPanel = new FieldPanel();
    myTablePattern = fieldPanel;
    panel.add(fieldPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 0, null, new Dimension(250, -1), null));
    JScrollPane scrollPane = new JBScrollPane();
    panel.add(scrollPane, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    scrollPane.setViewportView(mySchemasTable);
    JLabel label = new JLabel();
    label.setText("Choose Schemas to scan for tables and assign any of them as default:");
    panel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  /**
   * A checkbox column over one allowed set and one selection set; its mySelectedSchemas field
   * hides the outer field of the same name.
   */
  private class MyColumnInfo extends ColumnInfo<String, Boolean> {
    private final Set<String> myAllowedSchemas;
    private final Set<String> mySelectedSchemas;
    private BooleanTableCellRenderer myRenderer = new BooleanTableCellRenderer();
    private BooleanTableCellEditor myEditor = new BooleanTableCellEditor();

    public MyColumnInfo(final String title, Set<String> allowedSchemas, Set<String> selectedSchemas) {
      super(title);
      myAllowedSchemas = allowedSchemas;
      mySelectedSchemas = selectedSchemas;
    }

    @Override
    public Boolean valueOf(final String s) {
      // Rows that cannot be edited show as unticked, so the default column shows a schema as
      // unticked until it is selected for scanning.
      return isCellEditable(s) && isPresent(mySelectedSchemas, s);
    }

    @Override
    public boolean isCellEditable(final String s) {
      return myAllowedSchemas.contains(s) || NULL_SCHEMA.equals(s);
    }

    @Override
    public void setValue(final String s, final Boolean value) {
      // "A.*" gives the prefix "A.", and "*" gives an empty prefix that matches every schema.
      final String prefix =
        (s.endsWith(".*") || NULL_SCHEMA.equals(s)) ? s.substring(0, s.length() - 1) : null;

      if (Boolean.TRUE.equals(value)) {
        // Removing before adding makes the stored spelling match this row, because add on a
        // case-insensitive set would keep an existing entry that differs only in case.
        mySelectedSchemas.remove(s);
        mySelectedSchemas.add(s);
        // Ticking a wildcard row also ticks every allowed entry that starts with its prefix.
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
        // Unticking removes this row, "*", every allowed entry under this row's wildcard, and any
        // wildcard entry that covers this row; for example, unticking "A.X" also removes "A.*", so
        // isPresent no longer reports the row as ticked.
        mySelectedSchemas.remove(s);
        mySelectedSchemas.remove(NULL_SCHEMA);
        for (String schema : new ArrayList<String>(myAllowedSchemas)) {
          if ((prefix != null && StringUtil.startsWithIgnoreCase(schema, prefix)) ||
              (schema.endsWith(".*") && StringUtil.startsWithIgnoreCase(s, schema.substring(0, schema.length() - 1)))) {
            mySelectedSchemas.remove(schema);
          }
        }
      }
      mySchemasTable.revalidate();
      mySchemasTable.repaint();
    }

    @Override
    public TableCellRenderer getRenderer(final String s) {
      return myRenderer;
    }

    @Override
    public TableCellEditor getEditor(final String o) {
      return myEditor;
    }
  }
}
