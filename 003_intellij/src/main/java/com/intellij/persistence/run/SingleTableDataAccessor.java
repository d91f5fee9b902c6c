/*
 * Declares the operations for one database table shown as tabular data: finding the table a query
 * reads from its text and result columns, reporting the dialect and whether editing is allowed,
 * and deleting, updating or inserting rows. Each row change returns a Future and also takes a
 * handler and an ActionCallback.
 */
package com.intellij.persistence.run;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.dialects.DatabaseDialect;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SingleTableDataAccessor extends TabularDataAccessor {
  @Nullable
  DatabaseTableLongInfo detectTable(String query, List<TabularDataHandler.Column> columns);
  @NotNull DatabaseDialect detectDatabaseDialect();
  boolean isReadOnly();
  Future<?> deleteRows(DatabaseTableLongInfo table, List<TabularDataHandler.Column> columns, List<TabularDataHandler.Row> rs, TabularDataHandler handler, ActionCallback callback);
  Future<?> updateRows(final DatabaseTableLongInfo table, final List<TabularDataHandler.Column> columns, final List<TabularDataHandler.Row> rs, int changeCol
    , Object newValue, final TabularDataHandler handler, ActionCallback callback);
  Future<?> insertRows(DatabaseTableLongInfo table, final List<TabularDataHandler.Column> columns, final List<TabularDataHandler.Row> rs, final TabularDataHandler handler, ActionCallback callback);
}
