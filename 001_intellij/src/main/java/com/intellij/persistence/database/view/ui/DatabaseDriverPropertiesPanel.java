/*
 * Builds a Swing panel for editing JDBC driver connection properties and VM options, owned either
 * by a data source configurable or by a driver configurable. Table rows are DriverPropertyInfo
 * objects: rows the driver reports, loaded on a pooled thread, plus user-defined rows kept in
 * myUserProperties. Values the user changes are held in myAdvancedValuesMap, keyed by property
 * name, and override a row's own value in the table. saveProperties merges both sources into a
 * map. ensureNewPropertyPresent keeps one blank user row for typing new entries, and isUpToDate
 * discards loads started for a driver class or classpath that has since changed.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.j2ee.openapi.impl.LocalDatabaseDriver;
import com.intellij.javaee.module.view.dataSource.DataSourceConfigurable;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.options.BaseConfigurableWithChangeSupport;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TableUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ComboBoxCellEditor;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.PlatformColors;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import gnu.trove.THashSet;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import static com.intellij.openapi.util.Comparing.equal;
import static com.intellij.openapi.util.text.StringUtil.isEmpty;
import static com.intellij.openapi.util.text.StringUtil.isEmptyOrSpaces;
import static com.intellij.openapi.util.text.StringUtil.nullize;
import static com.intellij.util.containers.ContainerUtil.newArrayList;
import static com.intellij.util.containers.ContainerUtil.newLinkedHashMap;
import static com.intellij.util.ui.UIUtil.getInactiveTextColor;

public class DatabaseDriverPropertiesPanel {

  /**
   * Marks rows made by addUserDefinedProperty; the comparator, the renderer and the Name column
   * compare it by reference, not with equals.
   */
  private static final String USER_DEFINED_DESCRIPTION = "user defined";

  private final Project myProject;
  private final BaseConfigurableWithChangeSupport myOwner;
  private final DataSourceEditController myErrorNotifier;

  private JPanel myPanel;

  private TableView<DriverPropertyInfo> myAdvancedPropertiesTable;
  private JTextArea myPropertyDescriptionArea;

  /**
   * Overridden values by property name; being a linked map, saveProperties copies them in
   * insertion order, and the Value column shows them in place of the row's own value.
   */
  private final Map<String, String> myAdvancedValuesMap = newLinkedHashMap();
  /**
   * Every user-defined row, including the blank trailing one used to enter a new property.
   */
  private final List<DriverPropertyInfo> myUserProperties = newArrayList();
  private LabeledComponent<RawCommandLineEditor> myVMParameters;

  /**
   * Driver class and classpath of the last load started; isUpToDate compares them to skip reloads
   * and to drop stale results.
   */
  private String myPropertiesDriverName;
  private List<SimpleClasspathElement> myClassPath = Collections.emptyList();

  public DatabaseDriverPropertiesPanel(Project project,
                                       Map<String, String> properties,
                                       String vmOptions,
                                       BaseConfigurableWithChangeSupport owner,
                                       DataSourceEditController errorNotifier) {
    // Must run first: it calls createUIComponents and creates every component used below.
    $$$setupUI$$$();
    myProject = project;
    myOwner = owner;
    myErrorNotifier = errorNotifier;
    // Reloads driver properties each time the table becomes shown, so edits made elsewhere in the
    // dialog are picked up.
    new UiNotifyConnector(myAdvancedPropertiesTable, new Activatable() {
      @Override
      public void showNotify() {
        refreshAdvancedProperties();
      }

      @Override
      public void hideNotify() {
      }
    });
    myAdvancedPropertiesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Ignores the intermediate events fired while a selection is still being dragged.
        if (e.getValueIsAdjusting()) return;
        int index = myAdvancedPropertiesTable.getSelectionModel().getLeadSelectionIndex();
        if (index < 0) {
          myPropertyDescriptionArea.setText("");
        }
        else {
          // The table may be sorted, so the view row is mapped to a model index before the item
          // lookup.
          int modelIndex = myAdvancedPropertiesTable.convertRowIndexToModel(index);
          DriverPropertyInfo info = myAdvancedPropertiesTable.getListTableModel().getItems().get(modelIndex);
          myPropertyDescriptionArea.setText(info.description);
        }
        // Keeps a long description scrolled to its start instead of its end.
        myPropertyDescriptionArea.setCaretPosition(0);
      }
    });
    myPropertyDescriptionArea.setBackground(myPanel.getBackground());
    // Saved properties come back as user rows with changed=true, so their values live in the map;
    // the renderer still draws them plain because map and row values are equal.
    for (String propertyName : properties.keySet()) {
      addUserDefinedProperty(propertyName, properties.get(propertyName), true);
    }
    // Adds the blank entry row without flagging the owner as modified.
    ensureNewPropertyPresent(false);
    myVMParameters.setComponent(new RawCommandLineEditor());
    // The expanded editor dialog reuses the field's label as its caption.
    myVMParameters.getComponent().setDialogCaption(myVMParameters.getRawText());
    myVMParameters.getComponent().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        myOwner.setModified(true);
      }
    });
    if (!isEmpty(vmOptions)) {
      myVMParameters.getComponent().setText(vmOptions);
    }
  }

  /**
   * Creates a user row, appends it to myUserProperties and, when changed is true, records its
   * value in the override map so saveProperties writes it out.
   */
  private DriverPropertyInfo addUserDefinedProperty(String propertyName, String value, boolean changed) {
    DriverPropertyInfo property = new DriverPropertyInfo(propertyName, value);
    property.description = USER_DEFINED_DESCRIPTION;
    myUserProperties.add(property);
    if (changed) myAdvancedValuesMap.put(property.name, property.value);
    return property;
  }

  public JPanel getComponent() {
    return myPanel;
  }

  /**
   * Works out a temporary data source from the owner, then either shows only user rows, does
   * nothing when nothing changed, or queries the driver off the UI thread and fills the table
   * later. For a driver that is not downloaded it returns and leaves the table untouched.
   */
  public void refreshAdvancedProperties() {
    final LocalDataSource tempDataSource;
    if (myOwner instanceof DataSourceConfigurable) {
      tempDataSource = ((DataSourceConfigurable)myOwner).getTempDataSource();
    }
    else if (myOwner instanceof DatabaseDriverConfigurable) {
      LocalDatabaseDriver driver = ((DatabaseDriverConfigurable)myOwner).getTempDriver();
      if (!driver.isDownloaded()) {
        return;
      }
      tempDataSource = new LocalDataSource(driver, null, null);
      driver.setVmOptions(driver.getVmOptions());
    }
    else {
      // Only the two owner types above are supported; any other owner is a programming error.
      throw new AssertionError(myOwner);
    }
    // Without a driver class or classpath entries there is nothing to query, so only the user rows
    // are shown.
    boolean emptyDriver = isEmptyOrSpaces(tempDataSource.getDriverClass()) || tempDataSource.getClasspathElements().isEmpty();
    myAdvancedPropertiesTable.getEmptyText().setText(emptyDriver ? "No Properties" : "Loading Properties...");
    if (emptyDriver) {
      // A copy is passed so the table model never shares its list with myUserProperties.
      myAdvancedPropertiesTable.getListTableModel().setItems(new ArrayList<DriverPropertyInfo>(myUserProperties));
      return;
    }
    if (isUpToDate(tempDataSource)) {
      return;
    }
    // Recorded before the task starts, so the callback can tell whether the result is still
    // current.
    myPropertiesDriverName = tempDataSource.getDriverClass();
    myClassPath = newArrayList(tempDataSource.getClasspathElements());
    // Captured here so the invokeLater callback also runs while the settings dialog is modal.
    final ModalityState state = ModalityState.current();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        final ArrayList<DriverPropertyInfo> rows = new ArrayList<DriverPropertyInfo>();
        final Ref<Exception> exRef = Ref.create(null);
        try {
          Driver driver = tempDataSource.getDriver(myProject);
          // The driver is asked with an empty Properties object and the data source's URL.
          DriverPropertyInfo[] propertyInfo = driver.getPropertyInfo(tempDataSource.getUrl(), new Properties());
          for (DriverPropertyInfo info : propertyInfo) {
            // User, password, host and port, matched case-insensitively, are never listed in this
            // table.
            if ("user".equalsIgnoreCase(info.name) ||
                "password".equalsIgnoreCase(info.name) ||
                "host".equalsIgnoreCase(info.name) ||
                "port".equalsIgnoreCase(info.name)) continue;
            rows.add(info);
          }
        }
        catch (Exception e) {
          // The failure is kept for the UI callback, which still shows the user rows and then
          // reports the error.
          exRef.set(e);
        }
        finally {
          // Done in finally so the table is refreshed on both success and failure.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              // A result for a driver class or classpath that changed meanwhile is thrown away;
              // the newer load fills the table.
              if (!isUpToDate(tempDataSource)) return;
              myAdvancedPropertiesTable.getEmptyText().setText(exRef.isNull() ? "No Properties Found"
                                                                              : "Error Requesting Properties from the Database Driver");
              // A user row is hidden when the driver reports the same name; e.g. user row "ssl"
              // plus a driver row "ssl" shows only the driver row, whose value still comes from
              // the map by name.
              THashSet<String> loadedNames = new THashSet<String>();
              for (DriverPropertyInfo row : rows) {
                loadedNames.add(row.name);
              }
              for (DriverPropertyInfo property : myUserProperties) {
                if (!loadedNames.contains(property.name)) rows.add(property);
              }
              myAdvancedPropertiesTable.getListTableModel().setItems(rows);
              if (!exRef.isNull()) {
                myErrorNotifier.showErrorNotification(exRef.get());
              }
            }
          }, state);
          // Runs on the pooled thread right after the callback is queued, so it can come before
          // the table update.
          tempDataSource.releaseDriver(myProject);
        }
      }
    });
  }

  private boolean isUpToDate(LocalDataSource tempDataSource) {
    // Both must match; the classpath lists are compared element by element, in order.
    return equal(myPropertiesDriverName, tempDataSource.getDriverClass()) &&
           myClassPath.equals(tempDataSource.getClasspathElements());
  }

  private void createUIComponents() {
    // Called from $$$setupUI$$$ before the constructor body runs, when myUserProperties is still
    // empty.
    myAdvancedPropertiesTable = new TableView<DriverPropertyInfo>();
    new TableSpeedSearch(myAdvancedPropertiesTable).setComparator(new SpeedSearchComparator(false));
    // Driver rows sort before user rows, named rows before unnamed ones, then names
    // case-insensitively; e.g. driver "b", user "A" and the blank row order as b, A, blank.
    final Comparator<DriverPropertyInfo> comparator = new Comparator<DriverPropertyInfo>() {
      @Override
      public int compare(DriverPropertyInfo o1, DriverPropertyInfo o2) {
        if (o1.description == USER_DEFINED_DESCRIPTION && o2.description != USER_DEFINED_DESCRIPTION) return 1;
        if (o2.description == USER_DEFINED_DESCRIPTION && o1.description != USER_DEFINED_DESCRIPTION) return -1;
        if (isEmpty(o1.name) && !isEmpty(o2.name)) return 1;
        if (isEmpty(o2.name) && !isEmpty(o1.name)) return -1;
        return Comparing.compare(o1.name.toLowerCase(), o2.name.toLowerCase());
      }
    };
    final TableCellRenderer renderer = new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The item is looked up through the model index because the view may be sorted.
        DriverPropertyInfo property = myAdvancedPropertiesTable.getListTableModel().getItems()
                                                               .get(myAdvancedPropertiesTable.convertRowIndexToModel(row));
        String propertyValue = myAdvancedValuesMap.get(property.name);
        // Bold marks a row whose overridden value differs from the row's own value.
        result.setFont(result.getFont().deriveFont(propertyValue == null || propertyValue.equals(property.value) ? Font.PLAIN : Font.BOLD));
        // The blank entry row shows placeholder text in both columns.
        if (isEmpty(property.name) && isEmpty(property.value)) {
          setText(column == 0 ? "<user defined>" : "<value>");
        }
        // Colours are set only for unselected rows, so selected rows keep the table's selection
        // colours.
        if (!isSelected) {
          if (isEmpty(property.name)) {
            result.setForeground(getInactiveTextColor());
          }
          else if (property.description == USER_DEFINED_DESCRIPTION) {
            result.setForeground(PlatformColors.BLUE);
          }
          else {
            result.setForeground(UIUtil.getLabelForeground());
          }
        }
        return result;
      }
    };
    myAdvancedPropertiesTable
      .setModelAndUpdateColumns(new ListTableModel(new ColumnInfo[]{new ColumnInfo<DriverPropertyInfo, String>("Name") {
        @Override
        public String valueOf(DriverPropertyInfo o) {
          // Required properties get a trailing asterisk in the Name column.
          return o.required ? o.name + " *" : o.name;
        }

        @Override
        public TableCellRenderer getRenderer(DriverPropertyInfo driverPropertyInfo) {
          return renderer;
        }

        @Override
        public Comparator<DriverPropertyInfo> getComparator() {
          return comparator;
        }

        @Override
        public boolean isCellEditable(DriverPropertyInfo driverPropertyInfo) {
          // Only user-defined rows can be renamed; driver rows keep the name the driver gave.
          return driverPropertyInfo.description == USER_DEFINED_DESCRIPTION;
        }

        @Override
        public void setValue(final DriverPropertyInfo driverPropertyInfo, String value) {
          // Renaming moves any override to the new name, e.g. {"a"="1"} becomes {"b"="1"} when
          // renaming "a" to "b". Clearing the name moves that value back into the row so it is not
          // lost.
          String prevName = driverPropertyInfo.name;
          driverPropertyInfo.name = value;
          String propValue = myAdvancedValuesMap.remove(prevName);
          if (isEmpty(value) && propValue != null) {
            driverPropertyInfo.value = propValue;
          }
          else if (propValue != null) {
            myAdvancedValuesMap.put(value, propValue);
          }
          if (isEmpty(driverPropertyInfo.value) || isEmpty(value)) {
            // When name or value is empty, editing of the Value cell is started after the current
            // edit has finished.
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              @Override
              public void run() {
                int index = myAdvancedPropertiesTable.getListTableModel().getItems().indexOf(driverPropertyInfo);
                // The row may have been removed by ensureNewPropertyPresent before this runs.
                if (index < 0) return;
                int row = myAdvancedPropertiesTable.convertRowIndexToView(index);
                TableUtil.editCellAt(myAdvancedPropertiesTable, row, 1);
              }
            });
          }
          ensureNewPropertyPresent(true);
        }
      }, new ColumnInfo<DriverPropertyInfo, String>("Value") {
        @Override
        public String valueOf(DriverPropertyInfo o) {
          // An override in the map takes precedence over the row's own value.
          String value = myAdvancedValuesMap.get(o.name);
          return value == null ? o.value : value;
        }

        @Override
        public boolean isCellEditable(DriverPropertyInfo driverPropertyInfo) {
          return true;
        }

        @Override
        public void setValue(DriverPropertyInfo driverPropertyInfo, String value) {
          // A user row with no override stores its value in itself. Otherwise the value goes into
          // the map when it differs from the row's value, treating null and empty as equal, and
          // the override is dropped when it matches. E.g. a driver row with "true" set to "false"
          // goes into the map; set back to "true" it is removed.
          if (driverPropertyInfo.description == USER_DEFINED_DESCRIPTION && !myAdvancedValuesMap.containsKey(driverPropertyInfo.name)) {
            driverPropertyInfo.value = value;
          }
          else if (!equal(nullize(driverPropertyInfo.value), nullize(value))) {
            myAdvancedValuesMap.put(driverPropertyInfo.name, value);
          }
          else {
            myAdvancedValuesMap.remove(driverPropertyInfo.name);
          }
          ensureNewPropertyPresent(true);
        }

        @Override
        public TableCellRenderer getRenderer(DriverPropertyInfo driverPropertyInfo) {
          return renderer;
        }

        @Override
        public TableCellEditor getEditor(final DriverPropertyInfo o) {
          // A combo box editor appears only when the driver listed choices; null leaves the
          // column's default editor in place.
          return o.choices == null || o.choices.length == 0 ? null : new ComboBoxCellEditor() {
            @Override
            protected boolean isComboboxEditable() {
              // The combo box is not editable, so only the listed choices can be picked.
              return false;
            }

            @Override
            protected List<String> getComboBoxItems() {
              return Arrays.asList(o.choices);
            }
          };
        }
      }}
        , new ArrayList<DriverPropertyInfo>(myUserProperties), -1));
  }

  /**
   * Keeps exactly one blank user row: all blank rows but the last are removed, and a new one is
   * added when there is none. It then optionally flags the owner as modified.
   */
  private void ensureNewPropertyPresent(boolean markModified) {
    ArrayList<DriverPropertyInfo> emptyProperties = new ArrayList<DriverPropertyInfo>();
    for (DriverPropertyInfo property : myUserProperties) {
      if (isEmpty(property.name) && isEmpty(property.value)) emptyProperties.add(property);
    }
    List<DriverPropertyInfo> toRemove = emptyProperties.isEmpty() ? emptyProperties
                                                                  : emptyProperties.subList(0, emptyProperties.size() - 1);
    myUserProperties.removeAll(toRemove);
    ListTableModel<DriverPropertyInfo> model = myAdvancedPropertiesTable.getListTableModel();
    List<DriverPropertyInfo> items = model.getItems();
    if (!toRemove.isEmpty()) {
      // The selection is clamped before rows are removed; e.g. 10 rows, selection 9, two removed
      // gives min(9, 7) = 7.
      int row = Math.min(myAdvancedPropertiesTable.getSelectedRow(), model.getRowCount() - toRemove.size() - 1);
      for (DriverPropertyInfo property : toRemove) {
        model.removeRow(items.indexOf(property));
      }
      myAdvancedPropertiesTable.getSelectionModel().setSelectionInterval(row, row);
    }
    if (emptyProperties.isEmpty()) {
      // changed=false keeps the blank row out of the override map.
      DriverPropertyInfo property = addUserDefinedProperty("", "", false);
      model.addRow(property);
      // Scrolls to the last model row so the new entry row can be seen.
      Rectangle rect = myAdvancedPropertiesTable.getCellRect(model.getRowCount() - 1, 0, false);
      myAdvancedPropertiesTable.scrollRectToVisible(rect);
    }
    if (markModified) {
      myOwner.setModified(true);
    }
  }

  /**
   * Replaces the whole content of driverProperties: overrides first, then named user rows without
   * an override that are still in the table. This leaves out the blank row and any user row hidden
   * by a driver row with the same name.
   */
  public void saveProperties(Map<String, String> driverProperties) {
    driverProperties.clear();
    driverProperties.putAll(myAdvancedValuesMap);
    List<DriverPropertyInfo> allProperties = myAdvancedPropertiesTable.getListTableModel().getItems();
    for (DriverPropertyInfo property : myUserProperties) {
      if (!isEmpty(property.name) && !myAdvancedValuesMap.containsKey(property.name) && allProperties.contains(property)) {
        driverProperties.put(property.name, property.value);
      }
    }
  }

  public String getVmOptions() {
    // Surrounding whitespace is stripped from the returned options.
    return myVMParameters.getComponent().getText().trim();
  }

  public void setVmOptions(String options) {
    myVMParameters.getComponent().setText(options);
  }

  // Builds the form layout and binds the UI fields.
  private void $$$setupUI$$$() {
    // The table has to exist before it is put into its scroll pane below.
    createUIComponents();
    JPanel panel = new JPanel();
    myPanel = panel;
    // Three stacked rows: the property table, the description area and the VM parameters field.
    panel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    JPanel descriptionPanel = new JPanel();
    descriptionPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    descriptionPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel.add(descriptionPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JBScrollPane descriptionScrollPane = new JBScrollPane();
    ((JComponent)descriptionScrollPane).setOpaque(false);
    descriptionPanel.add(descriptionScrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
    JTextArea area = new JTextArea();
    myPropertyDescriptionArea = area;
    area.setRows(3);
    area.setEditable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    ((JScrollPane)descriptionScrollPane).setViewportView(area);
    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tablePanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel.add(tablePanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JScrollPane tableScrollPane = new JBScrollPane();
    tablePanel.add(tableScrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    tableScrollPane.setViewportView(myAdvancedPropertiesTable);
    LabeledComponent<RawCommandLineEditor> component = new LabeledComponent<RawCommandLineEditor>();
    myVMParameters = component;
    // The label comes from the DatabaseBundle message bundle.
    component.setText(ResourceBundle.getBundle("messages/DatabaseBundle").getString("console.run.configuration.vm.parameters"));
    component.setLabelLocation("West");
    panel.add(component, new GridConstraints(2, 0, 1, 1, 0, 1, 7, 0, null, null, null));
  }

  /**
   * Returns the same root panel as getComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

}
