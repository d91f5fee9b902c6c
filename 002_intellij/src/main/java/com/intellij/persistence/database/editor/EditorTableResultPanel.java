/*
 * Adds table-specific query building to the generic result panel. It composes a select-all for the
 * current table, then adds WHERE conditions and an ORDER BY from per-column filter and ordering
 * parameters. For a table without a primary key, it adds a hidden row-id column on Oracle, DB2 and
 * PostgreSQL. The page size is kept in project properties and can be edited in a properties
 * dialog. For MySQL, transformQuery adds or raises a LIMIT, and setColumnParams reloads only when
 * the generated SQL changes before it syncs which columns are shown.
 */
package com.intellij.persistence.database.editor;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.Db2Dialect;
import com.intellij.persistence.database.dialects.MysqlDialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.FiltersAndOrderingDialog;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ui.ColumnInfo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorTableResultPanel extends TableResultPanel {
  private final PropertiesComponent myStorage;

  public EditorTableResultPanel(JdbcEngine engine) {
    super(engine);
    myStorage = PropertiesComponent.getInstance(engine.getProject());
    // A missing or unparsable stored value gives a page size of 50.
    setPageSize(StringUtil.parseInt(myStorage.getValue(DatabaseTableFileEditor.PROPERTY_PAGE_SIZE), 50));
  }

  public void showPropertiesDialog(boolean exportTabFocused) {
    final Project project = ((JdbcEngine)getDataLoader()).getProject();
    final DatabaseTableEditorPropertiesDialog dialog = new DatabaseTableEditorPropertiesDialog(project);

    dialog.getGeneral().setResultPageSize(getPageSize());
    dialog.getExport().restoreProperties(myStorage);
    if (exportTabFocused) {
      dialog.selectExportTab();
    }

    dialog.show();

    // Page size and export settings are stored only when the dialog closes with OK; cancelling
    // keeps the current values.
    if (dialog.isOK()) {
      setPageSize(dialog.getGeneral().getPageSize());
      myStorage.setValue(DatabaseTableFileEditor.PROPERTY_PAGE_SIZE, String.valueOf(getPageSize()));
      dialog.getExport().storeProperties(myStorage);
    }
  }

  public ActionCallback loadTableData(final DatabaseTableData table, final int start) {
    // The table must be set first, because createTableQuery reads it through getDatabaseTable.
    setDatabaseTable(table);
    return loadInner(createTableQuery(), start, true);
  }

  protected String transformQuery(final String query, final int start, final boolean forward) {
    if (getDatabaseDialect() == MysqlDialect.INSTANCE) {
      final int pageSize = getPageSize();
      // Going forward, start 0 is treated as 1; going backward, the start drops one page and is
      // clamped at 0. For example, start 120 with page size 50 gives 120 forward and 70 backward.
      final int startRow = forward ? (start == 0) ? 1 : start : Math.max(start - pageSize, 0);
      // When the page size or start is 0, the query passes through unchanged.
      if (pageSize > 0 && start > 0) {
        // Covers the rows before the page, the page itself and one extra row; for example, forward
        // start 1 with page size 50 gives LIMIT 52.
        final int guessedLimit = startRow + pageSize + 1;
        // Matches a whitespace-preceded LIMIT and its count, ignoring case; only the first
        // occurrence is considered.
        final Matcher matcher = Pattern.compile("(?i)\\sLIMIT\\s(\\d+)").matcher(query);
        if (!matcher.find()) {
          return query + " LIMIT " + guessedLimit;
        }
        else {
          // A count that fails to parse becomes -1, which is below any guessed limit, so it is
          // replaced.
          final int limit = StringUtil.parseInt(matcher.group(1), -1);
          // An existing LIMIT that is already large enough is kept as written.
          if (limit < guessedLimit) {
            return query.substring(0, matcher.start(0)) + " LIMIT " + guessedLimit + query.substring(matcher.end(0));
          }
        }
      }
    }
    return query;
  }

  public void setColumnParams(Map<TabularDataHandler.Column, FiltersAndOrderingDialog.Params> params) {
    myParamsMap.putAll(params);
    final Runnable runnable = new Runnable() {
      public void run() {
        // Column info at index 0 has no matching column, so column i maps to infos[i + 1]; the
        // length check expects exactly this offset.
        final ColumnInfo[] infos = getTableModel().getOriginalColumnInfos();
        final TabularDataHandler.Column[] columns = getColumns();
        // should always be okay, but -- just in case ...
        if (infos.length == columns.length + 1 - myInvisibleColumnCount) {
          // The last myInvisibleColumnCount columns are the row-id columns added after the
          // select-all star, so they are never toggled.
          for (int i = 0; i < columns.length - myInvisibleColumnCount; i++) {
            final FiltersAndOrderingDialog.Params p = myParamsMap.get(columns[i]);
            // A column with no parameters stays enabled.
            getTableModel().setColumnEnabled(infos[i + 1], p == null || p.enabled);
          }
          getTable().updateColumnSizes();
          EditorTableResultPanel.this.revalidate();
          EditorTableResultPanel.this.repaint();
        }
      }
    };

    final String prevQuery = getQueryText();
    final String query = createTableQuery();
    // A reload happens only when filters or ordering changed the SQL, and it stays on the current
    // page; the visibility update runs after the load so it sees the new column infos.
    if (!Comparing.equal(query, prevQuery)) {
      loadInner(query, getPageStart(), true).doWhenDone(runnable);
    }
    else {
      runnable.run();
    }
  }

  private String createTableQuery() {
    final DatabaseDialect dialect = getDatabaseDialect();
    final DatabaseTableLongInfo databaseTable = getDatabaseTable();
    final DdlBuilder builder = DbImplUtil.createSelectAllQuery(databaseTable, dialect);
    final TabularDataHandler.Column[] columns = getColumns();
    // Before any result has given the column list, the query is a plain select-all with no filter
    // or order.
    if (columns.length > 0) {
      // Slots are indexed by abs(order) minus 1, so a column's slot gives its sort precedence;
      // order -2 goes to slot 1. The absolute order must therefore lie between 1 and the column
      // count.
      final TabularDataHandler.Column[] orderedColumns = new TabularDataHandler.Column[columns.length];
      boolean first = true;
      for (TabularDataHandler.Column column : columns) {
        final FiltersAndOrderingDialog.Params params = myParamsMap.get(column);
        if (params != null) {
          if (!StringUtil.isEmptyOrSpaces(params.filter)) {
            if (first) {
              builder.space().keyword("WHERE");
              first = false;
            }
            else {
              builder.space().keyword("AND");
            }
            builder.space();
            // Filter text that already names the column is used as written; otherwise a reference
            // to the column is put in front, so a filter "> 5" on column age becomes a condition
            // like age > 5.
            if (!params.filter.contains(column.name)) {
              builder.columnRef(column.name, dialect).space();
            }
            builder.plain(params.filter);
          }
          if (params.order != 0) {
            orderedColumns[Math.abs(params.order) - 1] = column;
          }
        }
      }
      first = true;
      for (TabularDataHandler.Column column : orderedColumns) {
        if (column != null) {
          if (first) {
            builder.space().keywords("ORDER", "BY");
            first = false;
          }
          else {
            builder.symbol(",");
          }
          // A negative order sorts ascending and a positive one descending; for example, -1 on
          // name and 2 on age give ORDER BY name ASC, age DESC.
          builder.space().columnRef(column.name, dialect).space()
            .keyword(myParamsMap.get(column).order < 0 ? "ASC" : "DESC");
        }
      }
    }
    String query = builder.generate();
    // Reset on every build so that a change of dialect or primary key cannot leave a stale count
    // for setColumnParams.
    myInvisibleColumnCount = 0;
    if (databaseTable != null && TableType.isTable(databaseTable.getTableType()) && databaseTable.getPrimaryKey() == null) {
      // table with no primary key - we should be able to change its rows anyway
      if (dialect == OracleDialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        // Inserted right after the first star, so a query like SELECT * FROM t becomes SELECT *,
        // ROWID FROM t, and the row id comes last in the result.
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", ROWID").toString();
      }
      else if (dialect == Db2Dialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", RID_BIT() as \"RID_BIT()\"").toString();
      }
      else if (dialect == PostgresqlDialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", CTID").toString();
      }
    }
    return query;
  }
}
