/*
 * Carries, along with the file to open, a row locator: parallel arrays of column names and values,
 * plus a flag that picks how navigateTo applies it to an editor table result panel. In
 * selected-only mode the panel is reloaded with a filter that ANDs one where item per column.
 * Otherwise the panel is sorted by the locator columns and then the primary key columns. Two
 * queries then run on a pooled thread: one checks that the row exists, and one counts the rows
 * that come before it in that order. The panel then loads the page holding the row and selects it.
 * Both arrays must have the same length, with entries aligned by index.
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
import com.intellij.util.containers.ContainerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OpenTableFileDescriptor extends OpenFileDescriptor {
  /**
   * Parallel to myValues: index i pairs a column name with the value the target row holds in it;
   * both navigation modes and composeCountQuery walk them by the same index.
   */
  private final String[] myColumnNames;
  private final Object[] myValues;
  /**
   * When true, navigateTo only filters the panel down to the matching rows; when false, it keeps
   * the whole table and moves the selection to the row.
   */
  private final boolean mySelectedOnly;
  private final String myDescription;

  public OpenTableFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, String[] columnNames, Object[] values, boolean selectedOnly, String description) {
    super(project, file);
    myColumnNames = columnNames;
    myValues = values;
    mySelectedOnly = selectedOnly;
    myDescription = description;

  }

  public String getDescription() {
    return myDescription;
  }

  public void navigateTo(@NotNull final EditorTableResultPanel resultPanel) {
    if (mySelectedOnly) {
      navigateToSelectedOnly(resultPanel);
    } else {
      navigateToFirstMatched(resultPanel);
    }
  }

  /**
   * Builds the filter with one composeWhereItem per column pair, joined by AND. If any column is
   * not found in the panel, it returns without reloading, so the panel keeps its current data.
   */
  private void navigateToSelectedOnly(@NotNull final TableResultPanel resultPanel) {
    DatabaseDialect dialect = resultPanel.getDatabaseDialect();
    DdlBuilder builder = DbImplUtil.createBuilderForUIExec(dialect);

    int k = 0;
    for(int i = 0; i < myColumnNames.length; ++i) {
      String columnName = myColumnNames[i];
      Object value = myValues[i];
      TabularDataHandler.Column c = ValueHintHandler.findColumn(resultPanel, columnName);
      if (c == null) {
        return;
      }


      // k counts the items already emitted, so AND is placed only between items and never before
      // the first one.
      if (k++ > 0) builder.space().keyword("AND").space();
      DbImplUtil.composeWhereItem(builder, columnName, value, null, dialect);
    }

    resultPanel.reloadWithFilter(builder.getStatement(), resultPanel);
  }

  /**
   * Only a JdbcEngine loader gives the connection the queries need, so any other loader makes this
   * a no-op.
   */
  private void navigateToFirstMatched(@NotNull final EditorTableResultPanel resultPanel) {
    final TabularDataAccessor loader = resultPanel.getDataLoader();
    if (!(loader instanceof JdbcEngine)) return;
    final JdbcEngine engine = (JdbcEngine)loader;
    final DatabaseTableLongInfo table = resultPanel.getDatabaseTable();
    final DatabaseTableKeyInfo primaryKey = table.getPrimaryKey();
    // A linked hash set keeps insertion order and drops duplicates. With locator columns {name,
    // id} and primary key {id}, the order is name, id, with id kept once at its locator position.
    final Collection<String> orderBy = ContainerUtil.newLinkedHashSet();

    Collections.addAll(orderBy, myColumnNames);

    if (primaryKey != null) {
      Collections.addAll(orderBy, primaryKey.getColumnNames());
    }

    final Map<TabularDataHandler.Column, TableResultPanel.Params> params = resultPanel.getColumnParams();
    // Clearing drops any earlier column settings, so only the columns in orderBy get an order
    // below.
    params.clear();

    int idx = 0;

    for(String columnName:orderBy) {
      TabularDataHandler.Column c = ValueHintHandler.findColumn(resultPanel, columnName);
      if (c == null) {
        return;
      }

      TableResultPanel.Params p = params.get(c);
      if (p == null) {
        params.put(c, p = new TableResultPanel.Params());
      }

      // Columns receive -1, -2, -3 … in orderBy order, so their rank follows their position in the
      // set.
      p.order = -(++idx);
    }

    resultPanel.setFilterText("", -1);
    resultPanel.setSortViaOrderBy(true);

    final DatabaseDialect dialect = resultPanel.getDatabaseDialect();
    // Both queries are composed here, before the pooled thread starts. existsQuery asks for at
    // most one row (the 1 argument) matching all locator values.
    final String countQuery = composeCountQuery(table, dialect, ArrayUtil.toStringArray(orderBy));
    final String existsQuery = DbImplUtil.createSelectAllQuery(table, dialect, 1, Arrays.asList(myColumnNames), Arrays.asList(myValues)).getStatement();

    ApplicationManager.getApplication().executeOnPooledThread(new Runnable(){
      public void run() {
        try {
          boolean exists = false;
          int position = -1;

          final Connection connection = engine.getConnectionSafe();

          Statement statement = null;
          try {
            statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(existsQuery);
            // exists is true when at least one row came back. If the query fails, the error is
            // reported and exists stays false, so the row is treated as absent.
            exists = resultSet.next();
            SQLUtil.closeResultSetSafe(resultSet);
          } catch (Exception ex) {
            JdbcEngine.handleException(ex, existsQuery, null,
                                engine.getOutputHandler(), engine.getDataSource());
          } finally {
            SQLUtil.closeStatementSafe(statement);
          }

          // position is set to 0 only after the count query runs. If that query throws, position
          // stays -1, which later turns into a cleared selection. The loop adds up every row's
          // first column, whether the query returns one row or several.
          if (exists) {
            statement = null;
            try {
              statement = connection.createStatement();
              ResultSet resultSet = statement.executeQuery(countQuery);
              position = 0;
              while (resultSet.next()) {
                position += resultSet.getInt(1);
              }
              SQLUtil.closeResultSetSafe(resultSet);
            } catch (Exception ex) {
              JdbcEngine.handleException(ex, countQuery, null,
                                         engine.getOutputHandler(),
                                         engine.getDataSource());
            } finally {
              SQLUtil.closeStatementSafe(statement);
            }
          }

          // Rounds position down to a page boundary. With a page size of 50 and position 123,
          // pageStart is 100 and finalPosition is 23. With position -1, integer division gives
          // pageStart 0 and finalPosition -1.
          final int pageStart = !exists ? 0 : position/resultPanel.getPageSize()*resultPanel.getPageSize();
          final int finalPosition = !exists ? -1 : position - pageStart;

          // loadTableData takes a 1-based start row, hence pageStart + 1. When the row does not
          // exist, loading starts at row 1.
          resultPanel.loadTableData((DatabaseTableData)table, !exists ? 1:pageStart + 1).doWhenDone(new Runnable() {
               public void run() {
                 if (finalPosition == -1) {
                   resultPanel.getTable().clearSelection();
                 } else {
                   // finalPosition is a model row index within the loaded page;
                   // convertRowIndexToView maps it to the view row in case the table's view order
                   // differs.
                   TableUtil.selectRows(resultPanel.getTable(), new int[]{resultPanel.getTable().convertRowIndexToView(finalPosition)});
                   resultPanel.getTable().getColumnModel().getSelectionModel().setSelectionInterval(resultPanel.getColumns().size(), 1);
                   TableUtil.scrollSelectionToVisible(resultPanel.getTable());
                 }
               }
             });
        } catch (Exception e) {
          // Catches anything thrown outside the two query blocks, such as failures from
          // getConnectionSafe or from loading, and reports it without a query text.
          JdbcEngine.handleException(e, null, engine.getOutputHandler(), engine.getDataSource());
        }
      }
    });
  }

  /**
   * Counts the rows that sort before the located row. For columns (a, b) the WHERE clause is (a <
   * va [OR a IS NULL]) OR (b < vb [OR b IS NULL] AND a = va), so rows with NULL in a column count
   * as preceding.
   */
  private String composeCountQuery(final DatabaseTableLongInfo databaseTable, DatabaseDialect dialect, String[] orderBy) {
    // For these five dialects, the count is grouped by the orderBy columns and wrapped as SELECT
    // SUM(x) FROM (...) t(x). The ORDER BY then ends up inside a derived table, which T-SQL
    // accepts only with TOP, hence TOP 100 PERCENT below. H2 instead aliases the inner column AS x
    // and gets no t(x) column list.
    boolean needsGroupBy = dialect == TsqlDialect.INSTANCE || dialect == PostgresqlDialect.INSTANCE ||
                          dialect == HsqldbDialect.INSTANCE || dialect == H2Dialect.INSTANCE || dialect == Db2Dialect.INSTANCE;

    DdlBuilder builder = DbImplUtil.createBuilderForExec(dialect);

    if (needsGroupBy) {
      builder.
        keyword("SELECT").space().
        keyword("SUM").symbol("(").plain("x").symbol(")").space().
        keyword("FROM").space().symbol("(");
    }
    builder.keyword("SELECT").space();
    if (dialect == TsqlDialect.INSTANCE) {
      builder.keyword("TOP").space().literal("100").space().keyword("PERCENT").space();
    }
    builder.keyword("COUNT").symbol("(").symbol("*").symbol(")").space();
    if (dialect == H2Dialect.INSTANCE) {
      builder.keyword("AS").space().plain("x").space();
    }

    builder.keyword("FROM").space().qualifiedRef(databaseTable);
    builder.space().keyword("WHERE").space();

    for(int i = 0; i < myColumnNames.length; ++i) {
      String name = myColumnNames[i];
      Object value = myValues[i];
      // When the column is not found in the table metadata, it is treated as not nullable and the
      // IS NULL alternative is left out.
      DatabaseColumnInfo column = DbUtil.findColumn(databaseTable, name);

      if (i > 0) builder.space().keyword("OR").space();

      builder.symbol("(").columnRef(name).space().symbol("<").space();

      // String values are put in single quotes, with embedded quotes doubled: O'Brien becomes
      // 'O''Brien'. Any other value is written through String.valueOf.
      builder.literal((value instanceof String) ? ("'" + ((String)value).replace("'", "''") + "'") : String.valueOf(value));
      if (column!=null && column.isNullable()) {
        builder.space().keyword("OR").space().columnRef(name).space().keyword("IS").space().keyword("NULL");
      }
      builder.symbol(")");
      // Term i also requires equality on every earlier locator column, so it only counts rows that
      // tie on columns 0 to i-1.
      for(int j = 0; j < i; ++j) {
        builder.space().keyword("AND").space();
        DbImplUtil.composeWhereItem(builder, myColumnNames[j], myValues[j], null, dialect);
      }
    }

    if (needsGroupBy) {
      builder.space().keyword("GROUP").space().keyword("BY").space();
      for (int i = 0; i < orderBy.length; ++i) {
        if (i > 0) {
          builder.symbol(",").space();
        }
        builder.columnRef(orderBy[i]);
      }
    }

    builder.space().keyword("ORDER").space().keyword("BY").space();
    for(int i = 0; i < orderBy.length; ++i) {
      if (i > 0) {
        builder.symbol(",").space();
      }
      builder.columnRef(orderBy[i]);
    }

    if (needsGroupBy) {
      builder.symbol(")");
      if (dialect != H2Dialect.INSTANCE) {
        builder.space().plain("t").symbol("(").plain("x").symbol(")");
      }
    }
    return builder.getStatement();
  }
}
