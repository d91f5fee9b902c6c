/*
 * Base data source that refreshes its metadata over a JDBC connection supplied by
 * performJdbcOperation and records the refresh in progress. The public refresh wraps the
 * connection-level overload in a JdbcOperation and turns its outcome into a boolean. The overload
 * registers its indicator and loader context, cancels any refresh it replaces and takes over that
 * refresh's selection.
 */
package com.intellij.javaee.dataSource;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.persistence.database.DataSourceTemplate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDataSource extends DataSource {
  /**
   * Indicator and context of the current refresh, or null when none is running.
   */
  private final AtomicReference<Pair<ProgressIndicator, LoaderContext>> myCurrentProgressIndicator =
    new AtomicReference<Pair<ProgressIndicator, LoaderContext>>();

  @Override
  @Nullable
  public DataSourceTemplate getTemplate() {
    return null;
  }

  @Override
  public boolean refreshMetaData(final Project project, @Nullable final ServerInstance serverInstance, @NotNull final LoaderContext context) {
    Boolean result = performJdbcOperation(project, serverInstance, context.getErrorHandler(), new JdbcOperation<Boolean>() {
      @Override
      public Boolean perform(@NotNull Connection connection, @NotNull ProgressIndicator indicator) throws Exception {
        refreshMetaData(connection, context, indicator);
        return true;
      }
    });
    // A null result counts as failure, the same as false.
    return result != null && result;
  }

  public void refreshMetaData(@NotNull Connection connection, @NotNull LoaderContext context, @NotNull ProgressIndicator indicator) throws SQLException {
    final Pair<ProgressIndicator, LoaderContext> pair = Pair.create(indicator, context);
    // getAndSet swaps this refresh in atomically, so only one caller receives a given previous
    // pair.
    final Pair<ProgressIndicator, LoaderContext> prevPair = myCurrentProgressIndicator.getAndSet(pair);
    if (prevPair != null) {
      prevPair.first.cancel();
      // Items selected by the cancelled refresh are added to this context so they are still
      // loaded.
      for (Object o : prevPair.second.getSelection()) {
        context.include(o);
      }
    }
    try {
      DatabaseMetaData metaData = connection.getMetaData();
      refreshDatabaseInfo(metaData);
      // Database info is refreshed even when the context loads nothing; only the schema load into
      // myState is skipped.
      if (!context.loadNothing()) {
        DatabaseSchemaLoader.loadDataSourceState(context, myState, connection, metaData, indicator);
      }
    }
    finally {
      // Clears the slot only if it still holds this pair, so a newer refresh that replaced it
      // stays registered.
      myCurrentProgressIndicator.compareAndSet(pair, null);
    }
  }
}
