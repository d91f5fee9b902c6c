package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.table.JBListTable;
import com.intellij.util.ui.table.JBTableRowEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddTableDialog extends DialogWrapper {
  private final DbDataSourceElement myDataSource;
  private final DbSchemaElement mySchema;
  private JTextField myTableNameField;
  private JLabel myTableNameLabel;
  private JPanel myMainPanel;
  private SqlPreviewPanel myPreviewPanel;
  private JPanel myTablePanel;
  private JPanel myPreviewContainer;
  final Project myProject;
  final DatabaseDialect myDialect;
  private ListTableModel<DatabaseColumnPanel> myColumnModel;
  private final Collection<String> myColumnNames;

  public AddTableDialog(@NotNull final DbDataSourceElement dataSource,
                        @Nullable final DbSchemaElement schema,
                        @NotNull String defaultName,
                        @NotNull Collection<String> columnNames) {
    super(dataSource.getProject(), true);
    setModal(false);
    myDataSource = dataSource;
    mySchema = schema;
    myColumnNames = columnNames;
    myProject = dataSource.getProject();
    myDialect = DbImplUtil.getDatabaseDialect(dataSource);
    setTitle(DatabaseMessages.message("action.add.new.table.title"));
    setupUI();
    init();

    myTableNameLabel.setLabelFor(myTableNameField);
    myTableNameField.setText(DatabaseDialogsHelper.createDdlBuilder(myDataSource).identifier(defaultName).getStatement());
    myTableNameField.getDocument().addDocumentListener(new DatabaseDialogsHelper.DocAdapter() {
      @Override
      public void processChangeImpl() {
        updatePreview();
      }
    });


    updatePreview();
  }

  @NotNull
  protected String getDimensionServiceKey() {
    return getClass().getName();
  }

  public JComponent getPreferredFocusedComponent() {
    return myTableNameField;
  }

  @Nullable
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @NotNull
  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  private void createUIComponents() {
    myColumnModel = new ListTableModel<DatabaseColumnPanel>(new ColumnInfo[0]) {
      @Override
      public void addRow() {
        DatabaseColumnPanel item = new DatabaseColumnPanel(myProject, myDialect, myDataSource);
        addRow(item);
        item.addListener(new DatabaseDialogsHelper.DocAdapter() {
          @Override
          public void processChangeImpl() {
            updatePreview();
          }
        });
        int count = getItems().size();
        item.getNameField().setText("column_" + count);
      }
    };
    for (String name : myColumnNames) {
      DatabaseColumnPanel databaseColumnPanel = new DatabaseColumnPanel(myProject, myDialect, myDataSource);
      databaseColumnPanel.getNameField().setText(name);
      myColumnModel.addRow(databaseColumnPanel);
      databaseColumnPanel.addListener(new DatabaseDialogsHelper.DocAdapter() {
        @Override
        public void processChangeImpl() {
          updatePreview();
        }
      });
    }
    myPreviewPanel = new SqlPreviewPanel(myProject, myDialect, createQuery(), getDimensionServiceKey());

    TableView<DatabaseColumnPanel> table = new TableView<DatabaseColumnPanel>();
    table.setModelAndUpdateColumns(myColumnModel);

    JBListTable listTable = new JBListTable(table) {
      @Override
      protected JComponent getRowRenderer(final JTable table, final int row, final boolean selected, boolean focused) {
        final JPanel p = new JPanel(new BorderLayout());
        DatabaseColumnPanel panel = getPanel(row);
        final String name = panel.getColumnName();
        final String type = panel.getColumnType();
        String pk = panel.getPrimaryKeyCheckBox().isSelected() ? " -- part of primary key" : "";
        final String c = !panel.getColumnDefault().isEmpty() ? " default " + panel.getColumnDefault() : "";
        EditorTextField stringRenderer = new EditorTextField(" " + name + " " + type + c + pk, myProject, DbSqlUtil.getSqlDialect(myDialect).getAssociatedFileType()) {
          @Override
          public Color getBackground() {
            return null;
          }
        };
        Font currentScheme = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);
        Font font = new Font(currentScheme.getFontName(), currentScheme.getStyle(), 12);
        stringRenderer.setFont(font);

        if (focused) {
          p.setBackground(UIUtil.getTableSelectionBackground());
          stringRenderer.setAsRendererWithSelection(UIUtil.getTableSelectionBackground(), UIUtil.getTableSelectionForeground());
        } else {
          p.setBackground(UIUtil.getTableBackground());
        }

        p.add(stringRenderer, BorderLayout.WEST);
        return p;
      }

      final DatabaseColumnPanel getPanel(int row) {
        TableView<DatabaseColumnPanel> table = (TableView<DatabaseColumnPanel>)myInternalTable;
        ListTableModel<DatabaseColumnPanel> model = table.getTableViewModel();
        return model.getItems().get(row);
      }

      @Override
      protected JBTableRowEditor getRowEditor(final int row) {
        return new JBTableRowEditor() {
          private final LightEtchedBorder BORDER = new LightEtchedBorder();

          @Override
          public void prepareEditor(JTable table, int row) {
            setLayout(new GridBagLayout());
            setBackground(table.getBackground());
            GridBagConstraints gbConstraints = new GridBagConstraints();
            gbConstraints.insets = new Insets(2, 0, 2, 2);
            DatabaseColumnPanel p = getPanel(row);
            if (p != null) {
              JComponent root = p.getRootComponent();
              int rc = p.getRowCount();
              for (int i = 0; i < rc; i++) {
                gbConstraints.fill = GridBagConstraints.HORIZONTAL;
                add(p.getLabelAt(i), gbConstraints);
                gbConstraints.fill = GridBagConstraints.NONE;
                add(p.getFieldAt(i), gbConstraints);
              }
              Dimension size = root.getPreferredSize();
              size.width = table.getWidth();
              setPreferredSize(size);
            }
            setBorder(BORDER);
          }

        };
      }
    };

    table.setCellSelectionEnabled(true);
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().setSelectionInterval(0, 0);
    table.setSurrendersFocusOnKeystroke(true);
    table.setStriped(true);

    JTable tbl = listTable.getTable();
    tbl.getModel().addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        updatePreview();
      }
    });
    myTablePanel = new JPanel(new BorderLayout());
    JPanel decorator = ToolbarDecorator.createDecorator(listTable.getTable()).createPanel();
    myTablePanel.add(decorator, BorderLayout.CENTER);

    myPreviewContainer = new JPanel(new BorderLayout());
    myPreviewContainer.add(myPreviewPanel, BorderLayout.CENTER);
  }

  public String getStatement() {
    return myPreviewPanel.getQuery();
  }


  private String createQuery() {
    DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(myDataSource);
    if (myDialect.supportsCreateTable()) {
      List<DatabaseTableFieldData> uniqueCols = new ArrayList<DatabaseTableFieldData>();
      DatabaseTableData newTable = createTable();
      List<DatabaseColumnPanel> panels = myColumnModel.getItems();
      for (int i = 0; i < panels.size(); i++) {
        DatabaseColumnPanel panel = panels.get(i);
        if (panel.getUniqueCheckBox().isSelected()) {
          List<DatabaseTableFieldData> columns = newTable.getColumns();
          DatabaseTableFieldData e = columns.get(i);
          uniqueCols.add(e);
        }
      }
      myDialect.sqlCreateTable(builder, ContainerUtil.<DatabaseTableLongInfo>list(newTable), false);
      if (myDialect.supportsAddUniqueConstraint()) {
        for (DatabaseTableFieldData col : uniqueCols) {
          builder.newStatement();
          builder = myDialect.sqlAddUniqueConstraint(builder, newTable, "unique_" + col.getName(), ContainerUtil.<DatabaseColumnInfo>list(col));
        }
      }
    }
    return DatabaseDialogsHelper.concatQueries(builder);
  }

  public DatabaseTableData createTable() {
    final DbCatalogElement catalog = mySchema == null ? null : mySchema.getDbParent();
    DatabaseTableData newTable = new DatabaseTableData(myTableNameField == null ? "" : myTableNameField.getText(),
                                                       mySchema != null ? mySchema.getName() : "",
                                                       catalog != null ? catalog.getName() : "",
                                                       "TABLE",
                                                       myDataSource);
    List<DatabaseColumnPanel> items = myColumnModel.getItems();
    final List<DatabaseTableFieldData> keyColumns = new ArrayList<DatabaseTableFieldData>();
    for (DatabaseColumnPanel item : items) {
      addColumn(newTable, item, keyColumns);
    }
    if (!keyColumns.isEmpty()) {
      DatabaseTableKey key = new DatabaseTableKey("",
                                                  true,
                                                  keyColumns.toArray(new DatabaseColumnInfo[keyColumns.size()]));
      newTable.setPrimaryKey(key);
    }
    return newTable;
  }

  private static void addColumn(DatabaseTableData newTable,
                                DatabaseColumnPanel item,
                                List<DatabaseTableFieldData> keyColumns) {
    final DatabaseTableFieldData tfi = createDatabaseColumn(item, newTable);
    if (item.getPrimaryKeyCheckBox().isSelected()) {
      keyColumns.add(tfi);
    }
    newTable.getColumns().add(tfi);
  }

  private static DatabaseTableFieldData createDatabaseColumn(DatabaseColumnPanel p, DatabaseTableData newTable) {
    final DatabaseTableFieldData tfi = new DatabaseTableFieldData(
        p.getColumnName(),
        p.getColumnType(),
        Types.OTHER,
        -1,
        -1,
        p.getNullableCheckBox().isSelected(),
        newTable
    );
    final String c = p.getDefaultField().getText();
    if (!c.isEmpty()) {
      tfi.setDefault(c);
    }
    return tfi;
  }

  private void updatePreview() {
    String sql;
    boolean emptySql;
    try {
      sql = createQuery();
      emptySql = sql.isEmpty();
    } catch (UnsupportedOperationException ex) {
      sql = "-- " + ex.getMessage();
      emptySql = true;
    }
    myPreviewPanel.updatePreview(sql);

    final boolean allowEmptyTable = myDialect.supportsEmptyTables();
    final boolean isNotEmptyTable = myColumnModel.getItems().size() > 0;
    setOKActionEnabled((allowEmptyTable || isNotEmptyTable) && !emptySql);
  }

  public String getTableName() {
    return myTableNameField.getText();
  }

  @Override
  protected ValidationInfo doValidate() {
    if (StringUtil.isEmpty(getTableName())) {
      return new ValidationInfo("'" + getTableName() + "' is not a valid table name", myTableNameField);
    }
    if (!myDialect.supportsEmptyTables() && myColumnModel.getItems().isEmpty()) {
      return new ValidationInfo("Empty table is not allowed", myTablePanel);
    }
    return super.doValidate();
  }

  public String getQuery() {
    return myPreviewPanel.getQuery();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final TitledSeparator titledSeparator1 = new TitledSeparator();
    titledSeparator1.setText("Columns");
    myMainPanel.add(titledSeparator1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myTableNameLabel = new JLabel();
    myTableNameLabel.setText("Table:");
    myTableNameLabel.setDisplayedMnemonic('B');
    myTableNameLabel.setDisplayedMnemonicIndex(2);
    myMainPanel.add(myTableNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myTableNameField = new JTextField();
    myTableNameField.setText("");
    myTableNameField.setColumns(40);
    myMainPanel.add(myTableNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myMainPanel.add(myTablePanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myMainPanel.add(myPreviewContainer, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myTableNameLabel.setLabelFor(myTableNameField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

}
