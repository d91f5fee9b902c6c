/*
 * Provides the database view's structural-change actions: adding tables, columns, indexes, primary
 * keys and foreign keys, dropping keys, modifying columns, and deleting selected elements or whole
 * data sources. Each action's update shows or enables it only when the current selection resolves
 * to a suitable target, the dialect supports the change and DbImplUtil.canConnectToAndModify
 * allows it. Most actionPerformed methods open a dialog that produces SQL text. On OK they build a
 * DatabaseRefactoringHandler for the data source, tell its LoaderContext which schemas, tables or
 * elements to reload and which element to focus, and call runStatements last. The shared
 * getTableAndColumns helper turns a column selection into the one table that owns all of those
 * columns.
 */
package com.intellij.persistence.database.actions;

import com.intellij.ide.DeleteProvider;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbForeignKey;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.persistence.database.view.DatabaseRefactoringHandler;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.database.view.DeleteQueryGenerator;
import com.intellij.persistence.database.view.ui.AbstractColumnDialog;
import com.intellij.persistence.database.view.ui.AddColumnDialog;
import com.intellij.persistence.database.view.ui.AddForeignKeyDialog;
import com.intellij.persistence.database.view.ui.AddIndexDialog;
import com.intellij.persistence.database.view.ui.AddTableDialog;
import com.intellij.persistence.database.view.ui.DatabasePreviewDialog;
import com.intellij.persistence.database.view.ui.DeleteDialog;
import com.intellij.persistence.database.view.ui.ModifyColumnDialog;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.containers.ContainerUtil;

import icons.DatabaseIcons;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder; every nested action reads the selection anew from the event's data context on
 * each call.
 */
public class DdlActions {
  public static class AddTableAction extends DumbAwareAction {
    public AddTableAction() {
      super("_Table", "Add new table to selected schema", DatabaseIcons.Table);
    }

    @Override
    public void update(final AnActionEvent e) {
      // Only the first selected element matters here, so a multi-selection enables the action as
      // long as its first item fits.
      final DbElement element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class));
      // The non-strict lookup lets a selected schema or data source count as its own target, while
      // deeper elements resolve to their enclosing schema or data source.
      final DbElement parent = PsiTreeUtil.getNonStrictParentOfType(element, DbSchemaElement.class,  DbDataSourceElement.class);
      final boolean enabled = parent != null && DbImplUtil.canConnectToAndModify(parent);
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final DbElement element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class));
      if (element == null) return;
      final DbDataSourceElement dataSource = element.getDataSource();
      // The schema stays null when the selection is a data source or sits above any schema; the
      // dialog and the reload step below both handle that case.
      final DbSchemaElement schema = PsiTreeUtil.getParentOfType(element, DbSchemaElement.class, false);
      showAddTableDialogAndRun(dataSource, schema, "table_name", ContainerUtil.<String>emptyList());
    }

    /**
     * The dialog's result arrives through a callback, so the handler is built only after the user
     * closes the dialog, not when this method returns.
     */
    public static void showAddTableDialogAndRun(@NotNull final DbDataSourceElement dataSource, @Nullable final DbSchemaElement schema,
                                                @NotNull final String defaultName, @NotNull final Collection<String> columnNames) {
      final AddTableDialog dialog = new AddTableDialog(dataSource, schema, defaultName, columnNames);
      dialog.showAndGetOk().doWhenDone(new Consumer<Boolean>() {
        @Override
        public void consume(Boolean done) {
          // Access is checked again when the callback runs, so if the data source can no longer be
          // modified by then, nothing is executed.
          if (done && DbImplUtil.canConnectToAndModify(dataSource)) {
            DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(dataSource).setStatement(dialog.getStatement());
            final DbCatalogElement catalog = schema == null ? null : schema.getDbParent();
            if (schema != null) {
              // A schema with no catalog parent is registered under an empty catalog name.
              handler.getContext().includeSchema(catalog != null ? catalog.getName() : "", schema.getName());
            } else {
              // With no target schema, every schema is reloaded so the new table shows up wherever
              // it was created.
              handler.getContext().includeAllSchemas();
            }
            // Tables must be part of the reload, or the freshly created table would not be loaded
            // for focusing.
            handler.getContext().includeTables();
            handler.getContext().setElementToFocus(dialog.createTable());
            handler.runStatements();
          }
        }
      });
    }
  }

  public static class AddColumnAction extends DumbAwareAction {
    public AddColumnAction() {
      super("_Column", "Add new column to selected table", DatabaseIcons.Col);
    }

    @Override
    public void update(final AnActionEvent e) {
      final Set<DbElement> selection = DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class);
      // Exactly one selected element is required; selecting two or more hides the action.
      final DbElement element = selection.size() == 1 ? ContainerUtil.getFirstItem(selection) : null;
      final DbTableElement table = PsiTreeUtil.getParentOfType(element, DbTableElement.class, false);
      // Only real tables (TableType.TABLE) qualify; other table types fail the last check even
      // when the dialect supports adding columns.
      final boolean enabled = table != null
                              && DbImplUtil.getDatabaseDialect(table).supportsAddColumn()
                              && DbImplUtil.canConnectToAndModify(table)
                              && table.getTableType() == TableType.TABLE;
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      // No single-selection check here: the first selected element is used and its enclosing table
      // is looked up non-strictly.
      final DbElement element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class));
      final DbTableElement table = PsiTreeUtil.getParentOfType(element, DbTableElement.class, false);
      if (table == null) return;
      perform(table, null);
    }

    /**
     * The dialog is modal, so show() blocks and isOK() reports how it closed; column is passed
     * through to AddColumnDialog and may be null.
     */
    public static void perform(@NotNull final DbTableElement tableElement, @Nullable final DbColumnElement column) {
        final AbstractColumnDialog dialog = new AddColumnDialog(tableElement, column);

        dialog.show();

        if (dialog.isOK()) {
          DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(tableElement.getDataSource()).setStatement(dialog.getStatement());
          // Including the owning table reloads its columns, so the focus element created below can
          // be found.
          handler.getContext().include(tableElement);

          handler.getContext().setElementToFocus(dialog.createColumn());
          handler.runStatements();
        }
    }
  }

  public static class AddIndexAction extends DumbAwareAction {
    public AddIndexAction() {
      super("Index", "Add new index for selected columns", DatabaseIcons.Index);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void update(final AnActionEvent e) {
      // The table is non-null only if every selected column belongs to the same table (see
      // getTableAndColumns).
      final Pair<DbTableElement, Set<DbColumnElement>> pair = getTableAndColumns(e);
      final boolean enabled = pair.first != null
                              && DbImplUtil.canConnectToAndModify(pair.first)
                              && DbImplUtil.getDatabaseDialect(pair.first).supportsCreateIndex()
                              && pair.first.getTableType() == TableType.TABLE;
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final Pair<DbTableElement, Set<DbColumnElement>> pair = getTableAndColumns(e);
      final Set<DbColumnElement> columns = pair.second;
      final DbTableElement table = pair.first;
      if (table == null || columns == null) return;

      // The default index name joins the column names with underscores in set order, e.g. columns
      // id and name give "id_name_index".
      final String join = StringUtil.join(columns, new Function<DbColumnElement, String>() {
        public String fun(final DbColumnElement element) {
          return element.getName();
        }
      }, "_") + "_index";

      AddIndexDialog dialog = new AddIndexDialog(table, columns, join);
      dialog.show();

      if (dialog.isOK()) {
        DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(table.getDataSource()).setStatement(dialog.getStatement());
        handler.getContext().include(table);

        // Focus goes to the first column in set order, since the index itself is not created as an
        // element here.
        handler.getContext().setElementToFocus(ContainerUtil.getFirstItem(columns));
        handler.runStatements();
      }
    }
  }

  public static class AddPrimaryKeyAction extends DumbAwareAction {
    public AddPrimaryKeyAction() {
      super("Primary Key", "Add new primary key to selected table", DatabaseIcons.GoldKey);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void update(final AnActionEvent e) {
      final Pair<DbTableElement, Set<DbColumnElement>> pair = getTableAndColumns(e);
      // Enabled only for a single table with no primary key yet, so the action disappears once a
      // key exists.
      final boolean enabled = pair.first != null
                              && DbImplUtil.canConnectToAndModify(pair.first)
                              && DbImplUtil.getDatabaseDialect(pair.first).supportsAddPrimaryKey()
                              && pair.first.getPrimaryKey() == null
                              && pair.first.getTableType() == TableType.TABLE;
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    /**
     * Returns the dialect's ADD PRIMARY KEY DDL for the given columns, built as an unnamed key; if
     * the dialect lacks support, the builder stays empty and the result is the empty
     * concatenation.
     */
    public static String generateQueries(@NotNull final DbElement table,
                                         @NotNull final Set<DbColumnElement> columns) {
      final DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(table);
      DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(table);
      if (dialect.supportsAddPrimaryKey()) {
        dialect.sqlAddPrimaryKey(builder, new DatabaseTableKey("", true, ArrayUtil.toObjectArray(columns, DbColumnElement.class)));
      }
      return DatabaseDialogsHelper.concatQueries(builder);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final Pair<DbTableElement, Set<DbColumnElement>> pair = getTableAndColumns(e);
      if (pair.first == null) return;

      final DbTableElement table = pair.first;
      final Set<DbColumnElement> columns = pair.second;

      // Statement generation happens before any dialog, so an unsupported dialect or an empty
      // result ends the action silently.
      final String statement = generateQueries(table, columns);
      if (StringUtil.isEmpty(statement)) return;

      // The preview dialog returns its own statement text, and that text (not the generated one)
      // is what the handler runs.
      DatabasePreviewDialog dialog = new DatabasePreviewDialog(table.getProject(), "Add primary key",
                                                               "Add primary key to table '" + table.getName() + "'?",
                                                               DbImplUtil.getDatabaseDialect(table), statement);
      dialog.show();
      if (dialog.isOK()) {
        DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(table.getDataSource()).setStatement(dialog.getStatement());
        handler.getContext().include(table);

        handler.getContext().setElementToFocus(ContainerUtil.getFirstItem(columns));
        handler.runStatements();
      }
    }
  }

  public static class AddForeignKeyAction extends DumbAwareAction {
    public AddForeignKeyAction() {
      super("Foreign Key", "Add new foreign key to selected table", DatabaseIcons.BlueKey);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void update(final AnActionEvent e) {
      final Pair<DbTableElement, Set<DbColumnElement>> pair = getTableAndColumns(e);
      final boolean enabled = pair.first != null
                              && DbImplUtil.canConnectToAndModify(pair.first)
                              && DbImplUtil.getDatabaseDialect(pair.first).supportsAddForeignKeyConstraint()
                              && pair.first.getTableType() == TableType.TABLE;
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final Pair<DbTableElement, Set<DbColumnElement>> pair = getTableAndColumns(e);
      final DbTableElement table = pair.first;
      if (table == null) return;

      // The selected columns seed the dialog; the referenced table is chosen inside it.
      AddForeignKeyDialog dialog = new AddForeignKeyDialog(table, pair.second);
      dialog.show();

      if (dialog.isOK()) {
        final DbTableElement refTable = dialog.getRefTable();
        DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(table.getDataSource()).setStatement(dialog.getStatement());
        LoaderContext context = handler.getContext();
        // The referenced table is reloaded as well, since its side of the new key changes too.
        if (refTable != null) {
          context.include(refTable);
        }
        context.include(table);
        context.setElementToFocus(ContainerUtil.getFirstItem(pair.second));
        handler.runStatements();
      }
    }
  }
  
  public static class DropPrimaryKeyAction extends DumbAwareAction {
    public DropPrimaryKeyAction() {
      super("Primary Key", "Drop primary key from selected table", DatabaseIcons.GoldKey);
    }

    @Override
    public void update(final AnActionEvent e) {
      final Set<DbElement> selection = DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class);
      final DbElement element = selection.size() == 1 ? ContainerUtil.getFirstItem(selection) : null;
      // The action is offered on any single element inside a table, and the table is found
      // non-strictly so a selected table counts as itself.
      final DbTableElement tableElement = PsiTreeUtil.getParentOfType(element, DbTableElement.class, false);
      final boolean enabled = tableElement != null
                              && DbImplUtil.getDatabaseDialect(tableElement).supportsDropPrimaryKey()
                              && DbImplUtil.canConnectToAndModify(tableElement)
                              && tableElement.getPrimaryKey() != null;
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final DbElement element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class));
      final DbTableElement table = PsiTreeUtil.getParentOfType(element, DbTableElement.class, false);
      if (table == null) return;
      // Both null checks repeat the update conditions, because actionPerformed takes the first
      // selected element without requiring a single selection.
      final DbTableKey pk = table.getPrimaryKey();
      if (pk == null) return;

      DeleteDialog dialog = new DeleteDialog(pk.getProject(), DbImplUtil.getDatabaseDialect(pk), generateStatement(pk));
      dialog.show();

      if (dialog.isOK()) {
        DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(table.getDataSource()).setStatement(dialog.getStatement());
        handler.getContext().include(table);

        // After the reload, focus returns to the element that was selected, not to the dropped
        // key.
        handler.getContext().setElementToFocus(element);
        handler.runStatements();
      }
    }

    /**
     * Builds the dialect's DROP PRIMARY KEY DDL for the given key and joins the builder's
     * statements into one string.
     */
    private static String generateStatement(@NotNull final DbTableKey pk) {
      final DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(pk, false);
      final DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(pk);
      dialect.sqlDropPrimaryKey(builder, pk);
      return DatabaseDialogsHelper.concatQueries(builder);
    }
  }

  public static class DropForeignKeyAction extends DumbAwareAction {
    public DropForeignKeyAction() {
      super("Foreign Key", "Drop foreign key from selected column", DatabaseIcons.BlueKey);
    }

    @Override
    public void update(final AnActionEvent e) {
      // Exactly one column must be selected, and it must be marked as foreign.
      final Set<DbColumnElement> selection = DatabaseView.getSelectedElements(e.getDataContext(), DbColumnElement.class);
      final DbColumnElement column = selection.size() == 1 ? ContainerUtil.getFirstItem(selection) : null;
      final boolean enabled = column != null
                              && DbImplUtil.getDatabaseDialect(column).supportsDropForeignKey()
                              && DbImplUtil.canConnectToAndModify(column)
                              && column.isForeign();
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final DbColumnElement column = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbColumnElement.class));
      if (column == null) return;

      DeleteDialog dialog = new DeleteDialog(column.getProject(), DbImplUtil.getDatabaseDialect(column), getStatement(column));
      dialog.show();

      if (dialog.isOK()) {
        DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(column.getDataSource()).setStatement(dialog.getStatement());
        // Only the column's table is reloaded; referenced tables are not included here.
        handler.getContext().include(column.getDbParent());

        handler.runStatements();
      }
    }

    /**
     * Emits one drop statement for every foreign key of the column's table that lists this column,
     * each followed by newStatement, e.g. a column used in two keys yields two drops; with no
     * parent table the result is empty.
     */
    private static String getStatement(@NotNull final DbColumnElement column) {
      final DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(column, false);
      final DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(column);

      final DbTableElement table = column.getDbParent();
      if (table != null) {
        for (DbForeignKey key : table.getForeignKeys()) {
          if (DatabaseTableKey.containsColumn(column.getName(), key.getColumnNames())) {
            dialect.sqlDropForeignKey(builder, key.getName(), table).newStatement();
          }
        }
      }
      return DatabaseDialogsHelper.concatQueries(builder);
    }
  }

  /**
   * Supplies the delete behaviour for the database view; the project is kept for the confirmation
   * dialog of element deletion.
   */
  public static class DatabaseDeleteProvider implements DeleteProvider {
    private final Project myProject;

    public DatabaseDeleteProvider(final Project project) {
      myProject = project;
    }

    /**
     * Deletion is allowed either for a selection made up only of data sources, or for writable
     * elements that all sit under one common schema.
     */
    public boolean canDeleteElement(@NotNull final DataContext dataContext) {
      final Collection<Object> selectedObjects = DatabaseView.getSelectedElements(dataContext, Object.class);
      final Collection<DbElement> selectedElements = DatabaseView.getSelectedElements(dataContext, DbElement.class);
      final Collection<DbDataSourceElement> dataSources = DatabaseView.getSelectedElements(dataContext, DbDataSourceElement.class);

      // The data-source count is compared with the count of every selected object, so any extra
      // non-data-source object sends the check down the element path.
      if (!dataSources.isEmpty() && selectedObjects.size() == dataSources.size()) {
        return true;
      }
      if (selectedElements.isEmpty()) return false;

      for (DbElement e : selectedElements) {
        if (!e.isWritable()) return false;
      }

      // The schema lookup is strict, so a selected schema is not its own parent; an element with
      // no enclosing schema makes deletion unavailable.
      final DbSchemaElement schema = PsiTreeUtil.getParentOfType(selectedElements.iterator().next(), DbSchemaElement.class);
      if (schema == null) return false;

      for (DbElement e: selectedElements) {
        final DbSchemaElement s = PsiTreeUtil.getParentOfType(e, DbSchemaElement.class);
        // A different or null schema on any element rejects the whole selection.
        if (!schema.equals(s)) return false;
      }

      return true;
    }

    public void deleteElement(@NotNull final DataContext dataContext) {
      final Collection<DbElement> selectedElements = DatabaseView.getSelectedElements(dataContext, DbElement.class);
      final Set<DbDataSourceElement> dataSources = DatabaseView.getSelectedElements(dataContext, DbDataSourceElement.class);

      if (!dataSources.isEmpty()) {
        // Data sources are DbElements too, so equal counts mean the element selection holds
        // nothing but data sources; those are removed from the IDE rather than dropped through
        // SQL.
        if (selectedElements.size() == dataSources.size()) {
          deleteDataSources(dataSources);
          return;
        }
      }
      if (selectedElements.isEmpty()) return;

      // The first element's data source is used for the whole batch.
      DbDataSourceElement dataSource = selectedElements.iterator().next().getDataSource();

      final DeleteQueryGenerator generator = new DeleteQueryGenerator(dataSource, selectedElements);
      final List<String> strings = generator.generateQueries();
      final String query = DatabaseDialogsHelper.concatQueries(strings);
      // An empty query means nothing applies, so no dialog is shown.
      if (query.isEmpty()) return;

      final DeleteDialog dialog = new DeleteDialog(myProject, DbImplUtil.getDatabaseDialect(dataSource), query);
      dialog.show();

      if (dialog.isOK()) {
        final DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(dataSource).setStatement(dialog.getStatement());
        final LoaderContext context = handler.getContext();

        // Deleted tables are reloaded together with every table their foreign keys reference, so
        // stale references disappear.
        for (DbElement table : selectedElements) {
          if (!(table instanceof DbTableElement)) continue;
          context.include(table);
          for (DbForeignKey fk : ((DbTableElement)table).getForeignKeys()) {
            context.include(fk.getRefTable());
          }
        }

        // For deleted columns and keys, the parent is reloaded, and when that parent is a table,
        // so are its foreign-key targets.
        for (DbElement element : selectedElements) {
          if (!(element instanceof DbColumnElement) && !(element instanceof DbTableKey)) continue;

          // The parent is cast to DbElement without a check.
          final DbElement parent = (DbElement)element.getParent();
          context.include(parent);
          if (parent instanceof DbTableElement) {
            for (DbForeignKey fk : ((DbTableElement)parent).getForeignKeys()) {
              context.include(fk.getRefTable());
            }
          }
        }

        // Procedures are reloaded directly, since they have no table context.
        for (DbElement element : selectedElements) {
          if (!(element instanceof DbProcedureElement)) continue;

          context.include(element);
        }
        // runStatements comes only after every include, so the context is complete before
        // execution.
        handler.runStatements();
      }
    }

  }

  /**
   * Removes data sources from their managers after a single OK/Cancel confirmation; no SQL is
   * executed.
   */
  private static void deleteDataSources(@NotNull final Set<DbDataSourceElement> dataSources) {
    final String message;
    if (dataSources.size() == 1) {
      final DbDataSourceElement element = dataSources.iterator().next();
      message = DatabaseMessages.message("confirmation.text.remove.data.source", element.getName());
    }
    else {
      StringBuilder sb = new StringBuilder();
      sb.append("The following data sources will be removed:\n");
      // i is incremented before the comparison, so names after the first get a comma separator. A
      // line break is added when i % 3 == 1, i.e. before the 4th, 7th and later names: a, b, c
      // then d, e, f on the next line.
      int i = 0;
      for (DbDataSourceElement o : dataSources) {
        if (i++ > 0) {
          sb.append(",").append(i % 3 == 1 ? "\n" : " ");
        }

        sb.append(o.getName());
      }
      message = sb.toString();
    }

    int ret = Messages.showOkCancelDialog(message, "Confirmation", Messages.getWarningIcon());
    // Only a return value of 0 (OK) continues; any other value aborts without removing anything.
    if (ret != 0) return;

    for (DbDataSourceElement o : dataSources) {
      // Each data source is removed through its own manager, so a selection can span several
      // managers.
      o.getDbManager().removeDataSource(o);
    }
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  static Pair<DbTableElement, Set<DbColumnElement>> getTableAndColumns(final AnActionEvent e) {
    final Set<DbColumnElement> columns = DatabaseView.getSelectedElements(e.getDataContext(), DbColumnElement.class);
    final Set<DbTableElement> tables = ContainerUtil.map2Set(columns, new NullableFunction<DbColumnElement, DbTableElement>() {
      public DbTableElement fun(final DbColumnElement element) {
        return element.getDbParent();
      }
    });

    final DbTableElement tableElement = tables.size() == 1 ? tables.iterator().next() : null;
    return Pair.create(tableElement, columns);
  }

  public static class ModifyColumnAction extends DumbAwareAction {

    /**
     * The constructor is protected and no icon is supplied.
     */
    protected ModifyColumnAction() {
      super("Modify Column", "Modify Column", null);
    }

    public void update(final AnActionEvent e) {
      final Set<DbColumnElement> columns = DatabaseView.getSelectedElements(e.getDataContext(), DbColumnElement.class);
      final DbColumnElement columnElement = columns.size() == 1 ? ContainerUtil.getFirstItem(columns) : null;
      DbTableElement table = columnElement != null ? columnElement.getTable() : null;
      boolean enabled = table != null
                        && DbImplUtil.canConnectToAndModify(columnElement)
                        && table.getTableType() == TableType.TABLE;
      // Visibility and enablement are split: the action can appear greyed out when
      // ModifyColumnDialog.canDoAnything rejects the column.
      e.getPresentation().setVisible(enabled);
      e.getPresentation().setEnabled(enabled && ModifyColumnDialog.canDoAnything(columnElement));
    }

    public void actionPerformed(final AnActionEvent e) {
      final DbColumnElement column = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbColumnElement.class));
      if (column == null) return;
      // This looks up the table via getDbParent, while update uses getTable.
      DbTableElement table = column.getDbParent();
      if (table == null) return;
      ModifyColumnDialog dialog = new ModifyColumnDialog(table, column);
      // The dialog title follows the action's presentation text; unlike the other actions, this
      // method runs no statement after show().
      dialog.setTitle(e.getPresentation().getText());
      dialog.show();
    }
  }
}
