/*
 * A table result panel for the table editor that builds its own SELECT query and keeps its page
 * size in step with the database settings. loadTableData sets the table, generates the query,
 * fills the query text only if it is empty, and loads the requested page. createFilteredQuery
 * starts from a select-all, then appends WHERE and ORDER BY. For tables without a primary key, it
 * inserts a dialect-specific row identifier after "*" and counts it as one invisible column.
 */
package com.intellij.persistence.database.editor;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.ActionCallback;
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
    // The subscription is tied to this panel, so it ends when the panel is disposed.
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(DatabaseSettings.TOPIC, new DatabaseSettings.Listener() {
      @Override
      public void settingsChanged() {
        setPageSize(DatabaseSettings.getSettings().getPageSize());
      }
    });
  }

  public ActionCallback loadTableData(DatabaseTableData table, final int page) {
      setDatabaseTable(table);
      String stm = createFilteredQuery();
      // Query text the user already has is kept; the generated query fills it only when it is
      // empty.
      if (StringUtil.isEmpty(getQueryText())) {
        setQueryText(stm);
      }
      return loadInner(stm, page, true, this);
  }

  @Override
  protected String createFilteredQuery() {
    final DatabaseDialect dialect = getDatabaseDialect();
    final DatabaseTableLongInfo table = getDatabaseTable();

    final DdlBuilder builder = DbImplUtil.createSelectAllQuery(table, dialect);
    final List<TabularDataHandler.Column> columns = getColumns();
    if (!columns.isEmpty()) {
      // A non-zero order uses its magnitude as a 1-based sort position and its sign as the
      // direction. For example, column a with -2 and column b with 1 give ordering = [b, a].
      TabularDataHandler.Column[] ordering = new TabularDataHandler.Column[columns.size()];
      for (TabularDataHandler.Column column : columns) {
        final Params params = myParamsMap.get(column);
        if (params == null || params.order == 0) {
          continue;
        }
        ordering[Math.abs(params.order) - 1] = column;
      }

      // The filter text is appended verbatim after WHERE, and only when it is not blank. The
      // filter and ordering are both applied only once columns are known.
      if (myFiltersField != null) {

        final String filterExpr = myFiltersField.getText().trim();
        if (StringUtil.isNotEmpty(filterExpr)) {
          builder.space().keyword("WHERE");
          builder.space().plain(filterExpr);
        }
      }
      // Continuing the example, this emits ORDER BY b DESC, a ASC, because a positive order maps
      // to DESC and a negative one to ASC.
      if (isSortViaOrderBy()) {
        boolean first = true;
        for (TabularDataHandler.Column aColumn : ordering) {
          if (aColumn != null) {
            if (first) {
              builder.space().keywords("ORDER", "BY");
              first = false;
            }
            else {
              builder.symbol(",");
            }
            builder.space().columnRef(aColumn.name).space().keyword(myParamsMap.get(aColumn).order < 0 ? "ASC" : "DESC");
          }
        }
      }
    }
    String query = builder.getStatement();
    // Reset on every build, so a table that gains a primary key stops hiding a column.
    myInvisibleColumnCount = 0;
    // A row identifier is added only for plain tables that lack a primary key.
    if (table != null && TableType.isTable(table.getTableType()) && table.getPrimaryKey() == null) {
      String rowid;
      if (dialect == OracleDialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        // The column is inserted right after the first '*', which the select-all query is expected
        // to contain.
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", ROWID").toString();
      }
      else if (dialect == Db2Dialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        String version = ((JdbcEngine)getDataLoader()).getDataSource().getDatabaseProductVersion();
        // A product version starting with "DSN" selects the RID(table) form. Any other version
        // uses RID_BIT(), aliased to its own text.
        boolean db2z = version != null && version.startsWith("DSN");
        if (!db2z) {
          rowid = "RID_BIT()";
          rowid = rowid + " as \"" + rowid + "\"";
        }
        else {
          // The marker captures the rendered qualified table reference, and then the builder text
          // is restored by replacing it with nothing.
          final DdlBuilder.Marker mark = builder.mark();
          builder.qualifiedRef(table);
          rowid = "RID(" + mark.extract() + ")";
          rowid = rowid + " as \"RID(t)\"";
          mark.replace("");
        }
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", " + rowid).toString();
      }
      else if (dialect == PostgresqlDialect.INSTANCE) {
        myInvisibleColumnCount = 1;
        // PostgreSQL rows are identified through the CTID system column.
        query = new StringBuilder(query).insert(query.indexOf("*") + 1, ", CTID").toString();
      }
    }
    return query;
  }
}
