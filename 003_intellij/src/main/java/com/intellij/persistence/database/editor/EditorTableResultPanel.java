/*
 * Keeps a table result panel's page size in step with the database settings and builds the SELECT
 * it runs. createFilteredQuery starts from a select-all query for the current table and dialect.
 * It adds a WHERE clause that joins every non-blank column filter and the free-text filter with
 * AND, and an ORDER BY ordered by each column's sort priority. For real tables without a primary
 * key on Oracle, DB2 and PostgreSQL it also inserts one hidden row-id column after the star and
 * records that in myInvisibleColumnCount.
 */
package com.intellij.persistence.database.editor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.Db2Dialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.TableResultPanel;

import java.util.List;

public class EditorTableResultPanel extends TableResultPanel {
  public EditorTableResultPanel(JdbcEngine engine) {
    super(engine);
    setPageSize(DatabaseSettings.getSettings().getPageSize());
    // The connection is tied to this panel's disposal, and every settings change reapplies the
    // page size.
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(DatabaseSettings.TOPIC, new DatabaseSettings.Listener() {
      @Override
      public void settingsChanged() {
        setPageSize(DatabaseSettings.getSettings().getPageSize());
      }
    });
  }

  @Override
  protected String createFilteredQuery() {
    DatabaseDialect dialect = getDatabaseDialect();
    DatabaseTableLongInfo databaseTable = getDatabaseTable();
    DdlBuilder builder = DbImplUtil.createSelectAllQuery(databaseTable, dialect);

    List<TabularDataHandler.Column> columns = getColumns();
    if (!columns.isEmpty()) {
      // Slot k-1 holds the column whose absolute order is k. For example, orders -1 and 2 place
      // the first column at slot 0 and the second at slot 1. Absolute orders must lie between 1
      // and the column count.
      final TabularDataHandler.Column[] orderedColumns = new TabularDataHandler.Column[columns.size()];

      boolean first = true;
      for (TabularDataHandler.Column column : columns) {
        Params params = myParamsMap.get(column);
        // Columns without params add neither a filter nor a sort.
        if (params == null) continue;
        if (!StringUtil.isEmptyOrSpaces(params.filter)) {
          if (first) {
            builder.space().keyword("WHERE");
            first = false;
          }
          else {
            builder.space().keyword("AND");
          }
          builder.space();
          // A filter that already names its column is used as a whole condition; otherwise the
          // column is prefixed, so filter "> 5" on column id becomes "id > 5".
          if (!params.filter.contains(column.name))
            builder.columnRef(column.name).space();
          builder.plain(params.filter);
        }
        if (params.order != 0) {
          orderedColumns[Math.abs(params.order) - 1] = column;
        }
      }

      // first still records whether WHERE was written, so the free-text filter either opens the
      // clause or is ANDed. It is only applied when the column list is non-empty.
      if (myFiltersField != null) {
        String filtersText = myFiltersField.getDocument().getText().trim();
        if (StringUtil.isNotEmpty(filtersText)) {
          if (first) {
            builder.space().keyword("WHERE");
          }
          else {
            builder.space().keyword("AND");
          }
          builder.space().plain(filtersText);
        }
      }

      if (isSortViaOrderBy()) {
        first = true;
        // Null slots are unused priorities and are skipped.
        for (TabularDataHandler.Column column : orderedColumns) {
          if (column != null) {
            if (first) {
              builder.space().keywords("ORDER", "BY");
              first = false;
            }
            else {
              builder.symbol(",");
            }
            // A negative order sorts ascending and a positive one descending.
            builder.space().columnRef(column.name).space().keyword(myParamsMap.get(column).order < 0 ? "ASC" : "DESC");
          }
        }
      }
    }
    String query = builder.getStatement();
    // Reset on every build so the hidden column is counted only when one of the branches below
    // adds it.
    myInvisibleColumnCount = 0;
    // tables without a primary key get an extra hidden row id column
    if (databaseTable != null && TableType.isTable(databaseTable.getTableType()) && databaseTable.getPrimaryKey() == null) {
      if (dialect == OracleDialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        // Inserted right after the first "*", so "SELECT * FROM T" becomes "SELECT *, ROWID FROM
        // T".
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", ROWID").toString();
      }
      else if (dialect == Db2Dialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        String rid;
        String productVersion = ((JdbcEngine)getDataLoader()).getDataSource().getDatabaseProductVersion();
        // A product version starting with "DSN" takes the RID(table) form; any other DB2 uses
        // RID_BIT(), aliased as "RID_BIT()".
        boolean isZOS = productVersion != null && productVersion.startsWith("DSN");
        if (!isZOS) {
          rid = "RID_BIT()";
          rid += " as \"" + rid + "\"";
        }
        else {
          // The marker renders the qualified table reference with the builder's quoting, copies it
          // into the RID call and then erases it. The query string was already taken above, so the
          // builder text does not change it.
          DdlBuilder.Marker mark = builder.mark();
          builder.qualifiedRef(databaseTable);
          rid = "RID(" + mark.extract() + ")";
          rid += " as \"RID(t)\"";
          mark.replace("");
        }
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", " + rid).toString();
      }
      else if (dialect == PostgresqlDialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", CTID").toString();
      }
    }
    return query;
  }
}
