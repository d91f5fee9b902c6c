/*
 * Base dialog for adding a column. A DatabaseColumnPanel collects the name, type, nullability,
 * default, primary key and unique flags. Every edit regenerates DDL through the table's dialect
 * and shows it in a SqlPreviewPanel. The constructor builds the controls before init(), because
 * createCenterPanel returns the panel they fill. It then calls updatePreview once, so the OK
 * button reflects the starting values.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.sql.Types;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractColumnDialog extends RefactoringDialog {
  protected final DbTableElement myTable;
  protected final Project myProject;
  /**
   * May be null; when given, it fills the name field and supplies the JDBC type of the new column.
   */
  protected final DbColumnElement myColumn;
  protected JPanel myMainPanel;
  /**
   * Used for all generated SQL; the column panel looks up its own dialect from the table.
   */
  protected final DatabaseDialect myDialect;
  protected DatabaseColumnPanel myColumnPanel;
  protected SqlPreviewPanel myPreviewPanel;

  /**
   * myTable, myColumn and myDialect must be assigned before setupControls, which already calls
   * createStatement.
   */
  protected AbstractColumnDialog(DbTableElement table, DbColumnElement column) {
    super(table.getProject(), true);
    setTitle(DatabaseMessages.message("action.add.column.title"));
    getPreviewAction().putValue(Action.NAME, "&Preview Rename");
    myTable = table;
    myColumn = column;
    myDialect = DbImplUtil.getDatabaseDialect(myTable.getDataSource());
    myProject = table.getProject();
    setupControls();

    init();
    setOKActionEnabled(true);
    updatePreview();
  }

  /**
   * Keyed on the concrete class, so each subclass keeps its own remembered size.
   */
  @NotNull
  protected String getDimensionServiceKey() {
    return getClass().getName();
  }

  @Nullable
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  public String getStatement() {
    return myPreviewPanel.getQuery();
  }

  /**
   * Emits the add-column statement. A ticked, supported primary key adds a statement with an empty
   * key name. A ticked, supported unique flag adds a constraint named after the column; for
   * example, email gives unique_email.
   */
  protected String createStatement() {
    DdlBuilder b = DatabaseDialogsHelper.createDdlBuilder(myTable, false);
    final DatabaseTableFieldData column = createColumn();
    myDialect.sqlAddColumn(b, column);
    if (myColumnPanel.getPrimaryKeyCheckBox().isSelected() && myDialect.supportsAddPrimaryKey()) {
      b.newStatement();
      b = myDialect.sqlAddPrimaryKey(b, new DatabaseTableKey("", true, new DatabaseColumnInfo[]{column}));
    }
    if (myDialect.supportsAddUniqueConstraint() && myColumnPanel.getUniqueCheckBox().isSelected()) {
      b.newStatement();
      b = myDialect.sqlAddUniqueConstraint(b, myTable, "unique_" + column.getName(), ContainerUtil.<DatabaseColumnInfo>list(column));
    }
    return DatabaseDialogsHelper.concatQueries(b);
  }

  /**
   * Reuses the table's delegate when it is a DatabaseTableData; otherwise it builds one from the
   * table's name, schema, catalog, type and data source.
   */
  public DatabaseTableFieldData createColumn() {
    DatabaseTableData tableData;
    if (myTable.getDelegate() instanceof DatabaseTableData) {
      tableData = (DatabaseTableData)myTable.getDelegate();
    } else {
      tableData = new DatabaseTableData(myTable.getName(), myTable.getSchema(), myTable.getCatalog(), myTable.getTableType().name(), myTable.getDataSource());
    }
    // Name and type are trimmed; with no existing column the JDBC type is Types.OTHER.
    DatabaseTableFieldData column = new DatabaseTableFieldData(myColumnPanel.getColumnName().trim(),
                                                               myColumnPanel.getColumnType().trim(),
                                                               myColumn == null ? Types.OTHER : myColumn.getJdbcType(),
                                                               -2,
                                                               -2,
                                                               myColumnPanel.getNullableCheckBox().isSelected(),
                                                               tableData);
    String text = myColumnPanel.getDefaultField().getText();
    // An empty field leaves the default unset; whitespace-only text is not trimmed and is kept.
    if (!text.isEmpty()) {
      column.setDefault(text);
    }
    return column;
  }

  /**
   * If the dialect throws UnsupportedOperationException, its message is shown as an SQL comment
   * and OK is disabled. OK is also disabled while the name or type is blank, for example name id
   * with an empty type.
   */
  protected void updatePreview() {
    String statement;
    boolean disable;
    try {
      statement = createStatement();
      disable = StringUtil.isEmptyOrSpaces(myColumnPanel.getColumnName()) || StringUtil.isEmptyOrSpaces(myColumnPanel.getColumnType());
    } catch (UnsupportedOperationException e) {
      statement = "-- " + e.getMessage();
      disable = true;
    }
    myPreviewPanel.updatePreview(statement);
    setOKActionEnabled(!disable);
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myColumnPanel.getNameField();
  }

  private void setupControls() {
    myColumnPanel = new DatabaseColumnPanel(myTable.getProject(), DbImplUtil.getDatabaseDialect(myTable), myTable.getDataSource());
    if (myColumn != null) {
      myColumnPanel.getNameField().setText(myColumn.getName());
    }
    // Overridable, and it runs before the first createStatement, so the initial preview reflects
    // it.
    initDefaults();
    myPreviewPanel = new SqlPreviewPanel(myProject, myDialect, createStatement(), getDimensionServiceKey());
    myMainPanel = new JPanel(new BorderLayout());
    myMainPanel.add(myColumnPanel.getMainPanel(), BorderLayout.NORTH);
    myMainPanel.add(myPreviewPanel, BorderLayout.CENTER);

    // Registered last, so setting the name field above cannot call updatePreview before
    // myPreviewPanel exists.
    myColumnPanel.addListener(new DatabaseDialogsHelper.DocAdapter() {
      @Override
      public void processChangeImpl() {
        updatePreview();
      }
    });
  }

  /**
   * Only disables the checkbox; its selected state is left unchanged.
   */
  protected void initDefaults() {
    DbTableKey primaryKey = myTable.getPrimaryKey();
    if (primaryKey != null) {
      myColumnPanel.getPrimaryKeyCheckBox().setEnabled(false);
    }
  }

}
