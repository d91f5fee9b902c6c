/*
 * Edits an existing database column and turns each difference between the panel fields and the
 * column's current state into DDL. initDefaults fills the panel from the column and enables only
 * the controls whose change the dialect can express. canDoAnything repeats those enable rules
 * statically, answering whether any edit is possible, so both must change together.
 * createStatement emits one split statement per changed property. doAction wraps that script in a
 * refactoring handler and runs it through a rename processor carrying the panel's name.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbRenamePsiElementProcessor;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.persistence.database.view.DatabaseRefactoringHandler;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModifyColumnDialog extends AbstractColumnDialog {
  /**
   * Captured once at construction: true only when the database tool window exists and currently
   * holds focus; read later in createHandler.
   */
  private final boolean mySelectViewOnSuccess;

  public ModifyColumnDialog(final DbTableElement table, final DbColumnElement column) {
    super(table, column);

    setTitle("Modify Column");

    final ToolWindow window = DatabaseView.getDatabaseToolWindow(myProject);
    //noinspection SSBasedInspection
    mySelectViewOnSuccess = window != null && UIUtil.isFocusAncestor(window.getComponent());
  }

  protected void initDefaults() {
    final boolean pkSelected = inPrimaryKey(myColumn);
    final boolean isUnique = getUniqueKey(myColumn) != null;

    // The type field shows the dialect's DDL rendering of the column type, so createStatement
    // compares the user's text against a rendered type rather than a raw type name.
    final String type = new DdlBuilder().withDialect(myDialect).type(myColumn).getStatement();

    myColumnPanel.getNameField().setText(myColumn.getName());
    myColumnPanel.getTypeEditor().setText(type);
    myColumnPanel.getDefaultField().setText(myColumn.getDefault());
    myColumnPanel.getNullableCheckBox().setSelected(myColumn.isNullable());
    myColumnPanel.getPrimaryKeyCheckBox().setSelected(pkSelected);
    myColumnPanel.getUniqueCheckBox().setSelected(isUnique);

    myColumnPanel.getNameField().setEnabled(myDialect.supportsRenameColumn());
    myColumnPanel.getTypeEditor().setEnabled(myDialect.supportsAlterColumnType());
    myColumnPanel.getDefaultField().setEnabled(myDialect.supportsAlterColumnDefault());
    myColumnPanel.getNullableCheckBox().setEnabled(myDialect.supportsAlterColumnNull());
    // Since && binds tighter than ||, the checkbox is enabled when adding a missing unique key is
    // supported, or when dropping an existing one is supported.
    final boolean enableUniqueChange =
    !isUnique && myDialect.supportsAddUniqueConstraint() || isUnique && myDialect.supportsDropConstraint();
    myColumnPanel.getUniqueCheckBox().setEnabled(enableUniqueChange);
    
    // Adding is allowed only when the table has no primary key at all, because createStatement
    // builds a new key from this column alone; dropping needs drop-primary-key support.
    final boolean enablePkChange = !pkSelected && myDialect.supportsAddPrimaryKey() && myTable.getPrimaryKey() == null
     || pkSelected && myDialect.supportsDropPrimaryKey();
    myColumnPanel.getPrimaryKeyCheckBox().setEnabled(enablePkChange);
  }

  /**
   * Returns true at the first change the dialect supports. The checks match the enable rules in
   * initDefaults but read the column's current state instead of panel values.
   */
  public static boolean canDoAnything(DbColumnElement columnElement) {

    final DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(columnElement.getDataSource());

    if(dialect.supportsRenameColumn()) {
      return true;
    }
    if(dialect.supportsAlterColumnType()) {
      return true;
    }
    if(dialect.supportsAlterColumnDefault()) {
      return true;
    }
    if(dialect.supportsAlterColumnNull()) {
      return true;
    }

    final boolean pkSelected = inPrimaryKey(columnElement);
    final boolean isUnique = getUniqueKey(columnElement) != null;

    final boolean enableUniqueChange =
      !isUnique && dialect.supportsAddUniqueConstraint() || isUnique && dialect.supportsDropConstraint();
    if(enableUniqueChange) {
      return true;
    }

    final boolean enablePkChange =
      !pkSelected && dialect.supportsAddPrimaryKey() && columnElement.getTable().getPrimaryKey() == null || pkSelected &&
        dialect.supportsDropPrimaryKey();

    if(enablePkChange) {
      return true;
    }
    
    return false;
  }

  protected String createStatement() {
    // Without a column there is nothing to alter, so the preview script is empty.
    if (myColumn == null) return "";

    final DatabaseTableFieldData newColumn = createColumn();
    // The new column data is handed to the main builder only when the name changes.
    final Object[] newElements = isRenaming() ? new Object[]{newColumn} : ArrayUtil.EMPTY_OBJECT_ARRAY ;

    DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(myTable, false, newElements).splitStatements(true);
    // A scratch builder, cleared before each use, that renders the rename fragment and the current
    // type used for comparison.
    DdlBuilder plainBuilder = DatabaseDialogsHelper.createDdlBuilder(myTable, false).splitStatements(false);

    if (isRenaming()) {
      builder.newStatement();
      builder.plain(myDialect.sqlAlterColumnName(plainBuilder.clear(), myColumn, myColumnPanel.getColumnName()).getStatement());
    }
    String type = plainBuilder.clear().type(myColumn).getStatement();
    if (myDialect.supportsAlterColumnType()) {
      // Case-insensitive, so "varchar(10)" against "VARCHAR(10)" emits no statement.
      if (!StringUtil.equalsIgnoreCase(myColumnPanel.getColumnType(), type)) {
        builder.newStatement();
        myDialect.sqlAlterColumnType(builder, newColumn, newColumn);
      }
    }

    if (myDialect.supportsAlterColumnDefault()) {
      // Null and empty are treated alike, so clearing the field on a column that has no default
      // emits nothing.
      if (!StringUtil.equals(ObjectUtils.notNull(myColumnPanel.getColumnDefault(), ""), ObjectUtils.notNull(myColumn.getDefault(), ""))) {
        builder.newStatement();
        myDialect.sqlAlterColumnDefault(builder, newColumn);
      }
    }

    if (myDialect.supportsAlterColumnNull()) {
      if (myColumnPanel.getNullableCheckBox().isSelected() != myColumn.isNullable()) {
        builder.newStatement();
        myDialect.sqlAlterColumnNullable(builder, newColumn);
      }
    }

    {
      final DatabaseTableKeyInfo unique = getUniqueKey(myColumn);
      final boolean isUnique = unique != null;
      if(isUnique != myColumnPanel.getUniqueCheckBox().isSelected()) {
        // Dropping uses the existing key's name. Adding uses a generated name over this column
        // only: column "email" gives "unique_email".
        if(myDialect.supportsDropConstraint() && isUnique) {
          builder.newStatement();
          myDialect.sqlDropConstraint(builder, myTable, unique.getName());
        } else if(myDialect.supportsAddUniqueConstraint() && !isUnique) {
          builder.newStatement();
          myDialect.sqlAddUniqueConstraint(builder, myTable, "unique_"+myColumn.getName(), ContainerUtil.list(myColumn));
        }
      }
    }

    {
      final DbTableKey pk = myTable.getPrimaryKey();
      // Both the table's key and this column's membership are required for the column to count as
      // part of the primary key.
      final boolean inPkFlag = pk != null && inPrimaryKey(myColumn);
      if(myColumnPanel.getPrimaryKeyCheckBox().isSelected() != inPkFlag) {
        // No dialect check happens here; this step depends on initDefaults having disabled the
        // checkbox when the change is unsupported.
        builder.newStatement();
        if(inPkFlag) {
          myDialect.sqlDropPrimaryKey(builder, pk);
        } else {
          // The new key has an empty name and contains only this column.
          myDialect.sqlAddPrimaryKey(builder, new DatabaseTableKey("", true, myColumn));
        }
      }
    }

    return DatabaseDialogsHelper.concatQueries(builder);
  }

  @Nullable
  private static DatabaseTableKeyInfo getUniqueKey(@NotNull final DbColumnElement column) {
    final DatabaseTableLongInfo table = column.getTable();

    for(DatabaseTableKeyInfo key : table.getIndices()) {
      if(key.isUnique() && key.getColumnCount() == 1) {
        if(column.getName().equals(key.getColumnNames()[0])) {
          return key;
        }
      }
    }

    return null;
  }

  /**
   * Membership is tested with equals against each column of the table's primary key.
   */
  private static boolean inPrimaryKey(@NotNull DbColumnElement thisColumn) {
    DbTableKey pk = thisColumn.getTable().getPrimaryKey();
    if (pk == null) return false;

    for (int i = 0; i < pk.getColumnCount(); i++) {
      DatabaseColumnInfo column = pk.getColumn(i);
      if (thisColumn.equals(column)) return true;
    }

    return false;
  }

  public boolean isRenaming() {
    return !StringUtil.equals(myColumnPanel.getColumnName(), myColumn.getName());
  }

  @Override
  protected void updatePreview() {
    super.updatePreview();
    // Preview is enabled only while the entered name differs from the column's current name.
    getPreviewAction().setEnabled(isRenaming());
  }

  public String getNewName() {
    return myColumnPanel.getColumnName();
  }

  protected boolean hasHelpAction() {
    return false;
  }

  protected void doAction() {
    DatabaseRefactoringHandler handler = createHandler();
    // Every modification goes through the rename processor, even when the name is unchanged; the
    // generated statement travels inside the handler.
    RenameProcessor processor = new DbRenamePsiElementProcessor.MyRenameProcessor(getProject(), myColumn, handler, getNewName(), true, true);

    invokeRefactoring(processor);

  }

  private DatabaseRefactoringHandler createHandler() {
    final DatabaseTableFieldData newColumn = createColumn();

    // The handler executes the inherited getStatement() result against the table's data source,
    // and its loader context reloads the table afterwards.
    final DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(myTable.getDataSource()).setStatement(getStatement());
    final LoaderContext context = handler.getContext();

    context.include(myTable);
    context.setElementToFocus(newColumn);

    if (mySelectViewOnSuccess && newColumn != null) {
      context.setElementToFocus(newColumn);
    }
    return handler;
  }
}
