/*
 * Finds one row of a table editor by column values, in one of two modes. With selectedOnly set,
 * navigateTo replaces every column filter with an equality condition on the given values and
 * reloads from the first row. Otherwise it sorts ascending by the given columns followed by the
 * primary key columns. On a pooled thread it then checks that the row exists, counts the rows
 * ordered before it, loads the page holding it and selects it. composeCountQuery builds that
 * per-dialect count query.
 */
package com.intellij.persistence.database.editor;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.Db2Dialect;
import com.intellij.persistence.database.dialects.H2Dialect;
import com.intellij.persistence.database.dialects.HsqldbDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.persistence.run.ui.ValueHintHandler;
import com.intellij.ui.TableUtil;
import com.intellij.util.ArrayUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OpenTableFileDescriptor extends OpenFileDescriptor {
  /**
   * Parallel to myValues: index i pairs a column name with the value it must match.
   */
  private final String[] myColumnNames;
  private final Object[] myValues;
  private final boolean mySelectedOnly;
  private final String myDescription;

  public OpenTableFileDescriptor(@NotNull Project project,
                                 @NotNull VirtualFile file,
                                 String[] columnNames,
                                 Object[] values,
                                 boolean selectedOnly,
                                 String description) {
    super(project, file);
    myColumnNames = columnNames;
    myValues = values;
    mySelectedOnly = selectedOnly;
    myDescription = description;
  }

  public String getDescription() {
    return myDescription;
  }

  public void navigateTo(final TableResultPanel resultPanel) {
    TabularDataAccessor loader = resultPanel.getDataLoader();
    // Only JDBC-backed panels are handled; any other loader makes navigation do nothing.
    if (!(loader instanceof JdbcEngine)) return;
    final JdbcEngine engine = (JdbcEngine)loader;

    final DatabaseTableLongInfo table = resultPanel.getDatabaseTable();
    Map<TabularDataHandler.Column, TableResultPanel.Params> params = resultPanel.getColumnParams();
    DatabaseDialect dialect = resultPanel.getDatabaseDialect();

    if (mySelectedOnly) {
      // clear all existing filters
      for (TableResultPanel.Params p : params.values()) {
        p.filter = null;
      }
      DdlBuilder builder = DbImplUtil.createBuilderForExec(dialect);
      for (int i = 0; i < myColumnNames.length; i++) {
        String columnName = myColumnNames[i];
        Object value = myValues[i];
        TabularDataHandler.Column c = ValueHintHandler.findColumn(resultPanel, columnName);
        // An unknown column name stops navigation here without reloading.
        if (c == null) return;
        TableResultPanel.Params p = params.get(c);
        if (p == null) params.put(c, p = new TableResultPanel.Params());
        // One builder is cleared and reused for each condition, and each column gets its own
        // filter, which the panel later ANDs into its WHERE clause.
        p.filter = DbImplUtil.composeWhereItem(builder.clear(), columnName, value, null, dialect).getStatement();
      }

      resultPanel.loadTableData((DatabaseTableData)table, 1);
      return;
    }

    DatabaseTableKeyInfo primaryKey = table.getPrimaryKey();

    // A LinkedHashSet keeps the given columns first and adds primary key columns not already
    // listed. For example, given (name) and key (id, name) it yields name, id.
    Collection<String> orderBy = new LinkedHashSet<String>();
    Collections.addAll(orderBy, myColumnNames);
    if (primaryKey != null) {
      Collections.addAll(orderBy, primaryKey.getColumnNames());
    }

    // clear all settings
    params.clear();
    int idx = 0;
    for (String columnName : orderBy) {
      TabularDataHandler.Column c = ValueHintHandler.findColumn(resultPanel, columnName);
      if (c == null) return;
      TableResultPanel.Params p = params.get(c);
      if (p == null) params.put(c, p = new TableResultPanel.Params());
      idx++;
      // The k-th column gets order -k, an ascending sort with priority k, which the panel maps to
      // ORDER BY slot k-1.
      p.order = -idx; // negative - ascending
    }

    // Sorting in SQL makes the loaded rows follow the same order that the count query assumes.
    resultPanel.setSortViaOrderBy(true);

    final String countQuery = composeCountQuery(table, dialect, ArrayUtil.toStringArray(orderBy));
    // Checks whether any row holds all the given column values.
    final String existsQuery = DbImplUtil.createSelectAllQuery(table, dialect, 1, Arrays.asList(myColumnNames), Arrays.asList(myValues)).getStatement();

    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        Statement statement = null;
        ResultSet resultSet = null;
        try {
          // -1 marks a row that was not found.
          int position = -1;
          Connection connection = engine.getConnectionSafe();
          statement = connection.createStatement();
          resultSet = statement.executeQuery(existsQuery);
          boolean exists = resultSet.next();
          SQLUtil.closeResultSetSafe(resultSet);
          SQLUtil.closeStatementSafe(statement);
          if (exists) {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(countQuery);
            position = 0;
            // Adds up every row the count query returns, giving the number of rows ordered before
            // the target, which is its 0-based position.
            while (resultSet.next()) {
              position += resultSet.getInt(1);
            }
            SQLUtil.closeResultSetSafe(resultSet);
            SQLUtil.closeStatementSafe(statement);
          }
          // Integer division rounds down to a page boundary. For example, position 57 with page
          // size 20 gives pageStart 40 and finalPosition 17, and rows load from row 41.
          int pageStart = exists ? position / resultPanel.getPageSize() * resultPanel.getPageSize() : 0;
          final int finalPosition = exists ? position - pageStart : -1;
          resultPanel.loadTableData((DatabaseTableData)table, exists ? pageStart + 1 : 1).doWhenDone(
            new Runnable() {
              @Override
              public void run() {
                // A missing row clears the selection instead of selecting a row.
                if (finalPosition == -1) {
                  resultPanel.getTable().clearSelection();
                }
                else {
                  // The model index is converted so the right row is selected even if the view
                  // reorders rows.
                  TableUtil.selectRows(resultPanel.getTable(), new int[]{resultPanel.getTable().convertRowIndexToView(finalPosition)});
                  resultPanel.getTable().getColumnModel().getSelectionModel().setSelectionInterval(resultPanel.getColumns().size(), 1);
                  TableUtil.scrollSelectionToVisible(resultPanel.getTable());
                }
              }
            });
        }
        catch (Exception e) {
          // Any failure is reported through the engine's output handler.
          JdbcEngine.handleException(e, null, engine.getOutputHandler(), engine.getDataSource());
        }
        finally {
          // Closes whatever the try block left open when it failed partway.
          if (resultSet != null) SQLUtil.closeResultSetSafe(resultSet);
          SQLUtil.closeStatementSafe(statement);
        }
      }
    });
  }

  /**
   * Builds a count of rows ordered strictly before the given values. For columns (a, b) with
   * values (3, 'x') the WHERE clause is ((a < 3)) OR ((b < 'x') AND a = 3). On nullable columns,
   * rows holding NULL also count as before. The listed dialects wrap this as SELECT SUM(x) FROM
   * (SELECT COUNT(*) ... GROUP BY cols ORDER BY cols) t(x).
   */
  private String composeCountQuery(DatabaseTableLongInfo databaseTable, DatabaseDialect dialect, String[] orderBy) {
    boolean needsGroupBy = dialect == TsqlDialect.INSTANCE || dialect == PostgresqlDialect.INSTANCE || dialect == HsqldbDialect.INSTANCE ||
                           dialect == H2Dialect.INSTANCE || dialect == Db2Dialect.INSTANCE;
    DdlBuilder builder = DbImplUtil.createBuilderForExec(dialect);
    if (needsGroupBy) { // prepare
      builder.keyword("SELECT").space().keyword("SUM").symbol("(").plain("x").symbol(")").space().keyword("FROM").space().symbol("(");
    }
    builder.keyword("SELECT").space();
    if (dialect == TsqlDialect.INSTANCE) {
      // In T-SQL, TOP 100 PERCENT lets the ORDER BY stand inside the derived table.
      builder.keyword("TOP").space().literal("100").space().keyword("PERCENT").space();
    }
    builder.keyword("COUNT").symbol("(").symbol("*").symbol(")").space();
    if (dialect == H2Dialect.INSTANCE) {
      // H2 names the count column x in place and gets no t(x) alias at the end.
      builder.keyword("AS").space().plain("x").space();
    }
    builder.keyword("FROM").space().qualifiedRef(databaseTable);
    builder.space().keyword("WHERE").space();
    for (int i = 0; i < myColumnNames.length; i++) {
      String name = myColumnNames[i];
      Object value = myValues[i];
      DatabaseColumnInfo column = DbUtil.findColumn(databaseTable, name);

      if (i > 0) {
        builder.space().keyword("OR").space();
      }
      builder.symbol("(").symbol("(").columnRef(name).space().symbol("<").space();
      // Strings are single-quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'; other
      // values are written as String.valueOf gives them.
      builder.literal(value instanceof String ? "'" + ((String)value).replace("'", "''") + "'" : String.valueOf(value));
      if (column != null && column.isNullable()) {
        builder.space().keyword("OR").space().columnRef(name).space().keyword("IS").space().keyword("NULL");
      }
      builder.symbol(")");
      // Every earlier column must equal its value, which makes the OR terms a column-by-column
      // comparison.
      for (int j = 0; j < i; j++) {
        Object previousValue = myValues[j];
        builder.space().keyword("AND").space();
        builder.columnRef(myColumnNames[j]).space().symbol("=").space();
        builder.literal(previousValue instanceof String ? "'" + ((String)previousValue).replace("'", "''") + "'" : String.valueOf(previousValue));
      }
      builder.symbol(")");
    }

    if (needsGroupBy) {
      builder.space().keyword("GROUP").space().keyword("BY").space();
      for (int i = 0; i < orderBy.length; i++) {
        if (i > 0) builder.symbol(",").space();
        builder.columnRef(orderBy[i]);
      }
    }

    // ORDER BY is emitted for every dialect; for the grouped ones it lands inside the subquery.
    builder.space().keyword("ORDER").space().keyword("BY").space();
    for (int i = 0; i < orderBy.length; i++) {
      if (i > 0) builder.symbol(",").space();
      builder.columnRef(orderBy[i]);
    }
    if (needsGroupBy) { // finish
      builder.symbol(")");
      if (dialect != H2Dialect.INSTANCE) {
        // Names the subquery t with column x so the outer SUM(x) resolves.
        builder.space().plain("t").symbol("(").plain("x").symbol(")");
      }
    }

    return builder.getStatement();
  }
}
