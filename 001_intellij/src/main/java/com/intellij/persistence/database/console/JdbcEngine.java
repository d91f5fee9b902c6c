/*
 * Runs SQL against one local data source over JDBC and feeds the results, update counts and errors
 * to an output handler and to tabular data handlers. Each asynchronous operation goes through
 * submitRunnable onto a single-thread executor: console statements, paged loads, multi-query
 * requests, transaction completion and row insert, update and delete. These therefore run one at a
 * time in submit order, while a busy counter reports how many are pending. The connection is
 * created lazily from a factory and reused while it stays open, and the dialect is re-detected on
 * each new connection. That dialect steers SQL building, parameter binding and column type
 * corrections. Cancelling drains the queue and cancels the running statement from a separate
 * thread, and rows are pulled in chunks through a remote result set.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.rmi.RemoteUtil;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.Db2Dialect;
import com.intellij.persistence.database.dialects.DerbyDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.dialects.H2Dialect;
import com.intellij.persistence.database.dialects.HsqldbDialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.SqliteDialect;
import com.intellij.persistence.database.dialects.SybaseDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.persistence.jdbc.impl.FileBlob;
import com.intellij.persistence.jdbc.impl.FileClob;
import com.intellij.persistence.run.AdvancedDataAccessor;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.QueryExecuteRequest;
import com.intellij.persistence.run.SingleTableDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;

import gnu.trove.THashSet;

import java.io.EOFException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcEngine implements SingleTableDataAccessor, AdvancedDataAccessor, Disposable {
  private static Logger LOG = Logger.getInstance(JdbcEngine.class.getName());

  /**
   * One worker thread with an unbounded queue, so queued work runs strictly in submit order;
   * clearRequestQueue drains this queue directly.
   */
  private final ThreadPoolExecutor myExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
  private final JdbcDriverManager myDriverManager;
  private OutputHandler.Ex myOutputHandler;
  private final LocalDataSource myDataSource;
  /**
   * Opens a new connection whenever the current one is missing or closed; getConnection locks on
   * this object while calling it.
   */
  private final ThrowableComputable<Connection, Exception> myConnectionFactory;
  /**
   * Volatile because the worker thread replaces it while callers, terminate and dispose read or
   * null it from other threads.
   */
  private volatile Connection myConnection;
  /**
   * Desired commit mode rather than the live one: it is applied to each new connection and by
   * completeTransaction, and it gates the read-only setting in isConnectionReady.
   */
  private volatile boolean myAutocommit;
  private ConsoleRunConfiguration myConfiguration;

  /**
   * Set only while executeRequestInner runs a request and cleared in its finally block.
   */
  private volatile QueryExecuteRequest myCurrentRequest;
  /**
   * The statement the worker is currently running. The cancel path takes it from here, and
   * printResultSet keeps fetching only while it is non-null, so clearing it also stops a fetch in
   * progress.
   */
  private volatile Statement myCurrentStatement;
  /**
   * Count of submitted tasks not yet finished, including the running one. It goes up on submit and
   * down after the task's callback is completed.
   */
  private final AtomicInteger myBusyCount = new AtomicInteger(0);

  /**
   * Non-null while a cancel thread is alive, which makes a second cancelPendingRequests call
   * return false instead of starting another thread.
   */
  private volatile Thread myCancelThread;
  /**
   * True only while clearRequestQueue runs drained tasks on the caller thread. The wrapper in
   * submitRunnable then skips the real work, so those tasks just finish their callbacks and
   * counters.
   */
  private volatile boolean myCancelingMode;
  /**
   * Assigned in getConnection after each new connection, so it stays null until the first
   * connection is made.
   */
  private DatabaseDialect myDialect;

  /**
   * Listeners get beforeExecute and afterExecute around each executed query text.
   */
  private final EventDispatcher<JdbcEngineListener> myDispatcher = EventDispatcher.create(JdbcEngineListener.class);

  /**
   * Without a configuration, the factory fetches the driver manager's default configuration each
   * time it connects and stores it in myConfiguration. Until then getConfiguration returns null.
   * With a configuration, that one is reused on every reconnect.
   */
  public JdbcEngine(Project project, final LocalDataSource dataSource, @Nullable final ConsoleRunConfiguration configuration) {
    myDataSource = dataSource;
    myDriverManager = JdbcDriverManager.getDriverManager(project);
    myConfiguration = configuration;
    myConnectionFactory = configuration == null ? new ThrowableComputable<Connection, Exception>() {
      @Nullable
      public Connection compute() throws Exception {
        myConfiguration = myDriverManager.getDefaultRunConfiguration(dataSource);
        return dataSource.getConnection(myDriverManager, myConfiguration);
      }
    } : new ThrowableComputable<Connection, Exception>() {
      public Connection compute() throws Exception {
        return dataSource.getConnection(myDriverManager, myConfiguration);
      }
    };
    myAutocommit = myDataSource.isAutoCommit();
  }

  /**
   * Only records the wish. An open connection changes mode on the next completeTransaction call or
   * when a new connection is created.
   */
  public void setAutocommit(final boolean autocommit) {
    myAutocommit = autocommit;
  }

  public boolean getAutocommit() {
    return myAutocommit;
  }

  @Nullable
  public Connection getCurrentConnection() {
    return myConnection;
  }

  public JdbcDriverManager getDriverManager() {
    return myDriverManager;
  }

  /**
   * Any failure, including a factory exception, becomes null here instead of propagating.
   */
  public Connection getConnectionSafe() {
      try {
          return getConnection();
      }
      catch (Exception e) {
          return null;
      }
  }

  /**
   * Reuses the current connection while it is open. Otherwise it builds a new one, publishes it,
   * re-detects the dialect and applies the desired commit mode. If the factory returns null or a
   * closed connection, it prints "Connection failed" and returns null; factory exceptions
   * propagate to the caller. isConnectionReady also applies the read-only flag as a side effect.
   */
  public Connection getConnection() throws Exception {
    Connection connection = getCurrentConnection();
    if (isConnectionReady(connection)) {
      return connection;
    }
    synchronized (myConnectionFactory) {
      connection = myConnectionFactory.compute();
      myConnection = connection;
    }
    // Dialect comes from the data source settings, not from the connection, and is refreshed even
    // when the connection failed.
    myDialect = detectDatabaseDialect();
    if (!isConnectionReady(connection)) {
      connection = null;
    }
    if (connection == null) {
      myOutputHandler.error("Connection failed", null);
    }
    else {
        connection.setAutoCommit(myAutocommit);
    }
    return connection;
  }

  /**
   * Drops every queued request first. It then returns false if a cancel is already running or
   * nothing is executing. Otherwise it clears myCurrentStatement, which also ends printResultSet's
   * fetch loop, and starts a thread that cancels the JDBC statement. The result is true only when
   * that thread was started.
   */
  public boolean cancelPendingRequests() {
    clearRequestQueue();
    if (myCancelThread != null) {
      return false;
    }

    final Statement statement = myCurrentStatement;
    if (statement == null) return false;
    myCurrentStatement = null;

    myCancelThread = new Thread() {
      public void run() {
        try {
          myOutputHandler.print("Cancelling...");
          // After this half-second pause the statement is cancelled only if tasks are still
          // counted as busy; if the count has dropped to zero the cancel is skipped.
          Thread.sleep(500);
          if (myBusyCount.get() > 0) {
            statement.cancel();
          }
        }
        catch (Exception ex) {
          handleException(ex, null, myOutputHandler, myDataSource);
        }
        finally {
          // Reset in finally so a later cancel can start even if this one failed.
          myCancelThread = null;
        }
      }
    };
    myCancelThread.start();
    return true;
  }

  /**
   * Runs each drained task on the calling thread while myCancelingMode is set. Each one therefore
   * completes its callback with false and decrements the busy counter without touching JDBC. purge
   * removes cancelled futures left in the queue, and the mode is reset in finally even if draining
   * throws.
   */
  private void clearRequestQueue() {
    try {
      myCancelingMode = true;
      final ArrayList<Runnable> pendingRequests = new ArrayList<Runnable>();
      myExecutorService.getQueue().drainTo(pendingRequests);
      myExecutorService.purge();

      for (Runnable pendingRequest : pendingRequests) {
        try {
          pendingRequest.run();
        }
        catch (Exception ignored) {
          // Ignore errors
        }
      }
    }
    finally {
      myCancelingMode = false;
    }
  }

  /**
   * Raises and reports the busy count before queueing. On the worker, the result is true only when
   * the callable returns Boolean.TRUE outside canceling mode; null, false or an exception all give
   * false. The nested finally lowers the count even if completing the callback throws. For
   * example, three quick submits report 1, 2 and 3, and each completion reports one less.
   */
  private Future<?> submitRunnable(@NotNull final Callable<?> runnable, @Nullable final ActionCallback callback) {
    myOutputHandler.updatePendingRequests(myBusyCount.incrementAndGet());
    return myExecutorService.submit(new Runnable() {
      public void run() {
        boolean result = false;
        try {
          result = !myCancelingMode && Boolean.TRUE.equals(runnable.call());
        }
        catch (Exception e) {
          result = false;
        }
        finally {
          try {
            DbUIUtil.setActionCallbackDone(callback, result);
          }
          finally {
            myOutputHandler.updatePendingRequests(myBusyCount.decrementAndGet());
          }
        }
      }
    });
  }

  /**
   * On the worker it commits or rolls back only when the live connection is in manual-commit mode,
   * timing the call. It then switches the connection to myAutocommit if that differs. With no open
   * connection it returns null, which submitRunnable treats as false. Errors are printed and the
   * method still returns true.
   */
  public Future<?> completeTransaction(final boolean commit) {
    return submitRunnable(new Callable<Boolean>() {
      public Boolean call() {
        final Connection connection = getCurrentConnection();
        if (connection == null || !isConnectionReady(connection)) {
          return null;
        }
        final long timestamp = System.currentTimeMillis();
        // Snapshot of the desired mode, taken before the try so the comparison below uses one
        // value.
        final boolean nextAutocommit = myAutocommit;
        try {
          final boolean autoCommit = connection.getAutoCommit();
          if (!autoCommit) {
            if (commit) {
              connection.commit();
            }
            else {
              connection.rollback();
            }

            final long executionTime = System.currentTimeMillis() - timestamp;
            myOutputHandler.print("transaction " + (commit ? "committed" : "rolled back") + " in " + executionTime + " ms");
          }

          if (autoCommit != nextAutocommit) {
            connection.setAutoCommit(nextAutocommit);
            myOutputHandler.print(nextAutocommit ? "auto-commit mode ON" : "auto-commit mode OFF");
          }
        }
        catch (Exception e) {
          handleException(e, null, myOutputHandler, myDataSource);
        }
        finally {
          try {
            // Re-reads the live mode so myAutocommit mirrors the connection even when switching
            // failed.
            myAutocommit = connection.getAutoCommit();
          }
          catch (Exception e) {
            // ignore
          }
        }

        return true;
      }
    }, null);
  }

  public LocalDataSource getDataSource() {
    return myDataSource;
  }

  public Project getProject() {
    return myDriverManager.getProject();
  }

  @Nullable
  public ConsoleRunConfiguration getConfiguration() {
    return myConfiguration;
  }

  /**
   * Must be set before any other use: submitRunnable, getConnection and every print path
   * dereference this handler.
   */
  public void setOutputHandler(OutputHandler.Ex outputHandler) {
    myOutputHandler = outputHandler;
  }

  /**
   * True when the driver manager lists this engine's configuration among the active ones for the
   * data source.
   */
  public boolean isStarted() {
    return myDriverManager.getActiveConfigurations(myDataSource).contains(myConfiguration);
  }

  /**
   * Drains queued work, releases the driver for this configuration and forgets the connection
   * reference. With the reference gone, closeStatement skips closing statements. The cancel thread
   * reference is cleared, but a running cancel thread is not stopped.
   */
  public void terminate() {
    clearRequestQueue();
    myDriverManager.releaseDriver(myDataSource, myConfiguration);
    myConnection = null;
    myCancelThread = null;
  }

  /**
   * Includes the task currently running on the worker, not only queued ones.
   */
  public int getBusyCount() {
    return myBusyCount.get();
  }

  public QueryExecuteRequest getCurrentRequest() {
    return myCurrentRequest;
  }

  /**
   * Runs the query as a first page (start 0, forward) into the output handler's tabular handler,
   * with no callback.
   */
  public Future<?> executeStatement(final String sqlQuery, final Object source, final Map<String, String> parameters) {
    return loadData(sqlQuery, 0, true, myOutputHandler.getTabularDataHandler(), null, source);
  }

  /**
   * The page size is read on the calling thread at submit time. The first row is worked out like
   * this: forward with start 0 becomes 1, forward otherwise keeps start, and backward steps one
   * page back floored at 0. For example, start 101 with page size 50 going backward loads from row
   * 51. A null result set, reached when nothing was processed and no error was raised, resets a
   * paged view to empty columns and zero rows.
   */
  public Future<?> loadData(final String query, final int start, final boolean forward, final TabularDataHandler handler,
                            final ActionCallback callback, final Object source) {
    final int pageSize = handler.getPageSize();
    return submitRunnable(new Callable<Boolean>() {
      public Boolean call() {
        return executeStatementInner(query, start, pageSize, new ResultSetProcessor() {
          public void handleResultSet(@Nullable final ResultSet resultSet, final long timestamp, final int resultSetIndex)
            throws Exception {
            if (resultSet == null) {
              if (start > 0 && handler.beforeSetColumns(resultSetIndex)) {
                handler.setColumns(query, new TabularDataHandler.Column[0], 0);
                handler.afterLastRowAdded(0);
              }
            }
            else {
              printResultSet(resultSet, resultSetIndex, query, forward ? (start == 0 ? 1 : start) : Math.max(start - pageSize, 0), pageSize,
                             handler,
                             timestamp, true);
            }
          }

          public void handleError(@NotNull final Throwable error) {
            handler.handleError(error, source);
          }
        });
      }
    }, callback);
  }

  /**
   * Queues a whole request; the callback gets true only if every query in it succeeded.
   */
  public Future<?> executeRequest(final QueryExecuteRequest request, final ActionCallback callback) {
    return submitRunnable(new Callable<Boolean>() {
      public Boolean call() {
        return executeRequestInner(request);
      }
    }, callback);
  }

  /**
   * Fetches the connection again before each query, so a closed connection is reopened between
   * queries. Stops at the first query that fails or when no connection is available. Exceptions
   * from getConnection are reported both to the request and to the output.
   */
  private boolean executeRequestInner(QueryExecuteRequest request) {
    myCurrentRequest = request;

    try {
      while (request.nextQuery()) {
        final Connection connection = getConnection();
        if (connection == null) {
          return false;
        }

        final QueryExecuteRequest.QueryInfo queryInfo = request.getCurrentQuery();
        if (!executeQueryInner(connection, request, queryInfo)) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e) {
      request.reportError(e);
      handleException(e, null, myOutputHandler, myDataSource);
      return false;
    }
    finally {
      myCurrentRequest = null;
    }
  }

  /**
   * Walks every result the statement produces. Each result gets its own statistics, and result
   * sets go to the request's data handler by 1-based index. onExecuteEnded is called for each
   * result even when fetching fails, and afterExecute always fires. Any failure is reported to the
   * request and turns the result into false.
   */
  private boolean executeQueryInner(Connection connection, QueryExecuteRequest request, QueryExecuteRequest.QueryInfo queryInfo) {
    final long startTime = System.currentTimeMillis();
    final String query = queryInfo.getQueryText();
    final QueryExecuteRequest.QueryConstraints constraints = queryInfo.getQueryConstraints();
    myDispatcher.getMulticaster().beforeExecute(this, query);
    request.onExecuteStarted(queryInfo);
    try {
      Statement statement = openStatement(connection.createStatement());
      // A limit of 0 or less means no row cap. With offset 20 and limit 50, the driver is capped
      // at 71 rows.
      if (constraints.limit > 0) {
        int offset = Math.max(constraints.offset, 0);
        // first result set rowNum is 1
        statement.setMaxRows(offset + constraints.limit + 1); // limit+1 to report has next
      }

      try {
        boolean resultSetHere = statement.execute(query);
        int updateCount = statement.getUpdateCount();
        int resultSetIndex = 0;

        do {
          final ResultSet resultSet;
          final int limit;
          final QueryExecuteRequest.QueryStatistics statistics = new QueryExecuteRequest.QueryStatistics();

          statistics.updateCount = updateCount;
          statistics.executionTime = System.currentTimeMillis() - startTime;
          statistics.totalTime = statistics.executionTime;

          try {
            // A positive update count or no result set means this result carries no rows to fetch.
            if (updateCount > 0 || !resultSetHere) {
              resultSet = null;
            }
            else {
              resultSet = statement.getResultSet();
            }

            if (resultSet != null) {
              final long fetchStartTime = System.currentTimeMillis();
              try {
                final TabularDataHandler dataHandler;
                // Pre-increment makes the first result set index 1.
                dataHandler = request.getDataHandler(queryInfo, ++resultSetIndex);

                limit = constraints.limit;
                statistics.rowCount = printResultSet(resultSet, resultSetIndex, query, constraints.offset, limit, dataHandler,
                                                     fetchStartTime, false);
              }
              finally {
                statistics.fetchTime = System.currentTimeMillis() - fetchStartTime;
                statistics.totalTime += statistics.fetchTime;
              }
            }
          }
          finally {
            request.onExecuteEnded(queryInfo, statistics);
          }

          // Per JDBC, results are exhausted only when getMoreResults is false and the update count
          // is -1, which is exactly the loop's exit test.
          resultSetHere = statement.getMoreResults();
          updateCount = statement.getUpdateCount();
        }
        while (resultSetHere || updateCount != -1);
      }
      catch (Exception e) {
        handleException(e, query, statement, myOutputHandler, myDataSource);
        // Rethrown after printing the error and the statement warnings, so the outer catch reports
        // it to the request. The statement is closed first by the inner finally.
        throw e;
      }
      finally {
        closeStatement(statement);
      }
      return true;
    }
    catch (Throwable e) {
      request.reportError(e);
      return false;
    }
    finally {
      myDispatcher.getMulticaster().afterExecute(this, query);
    }
  }

  public OutputHandler getOutputHandler() {
    return myOutputHandler;
  }

  public void addJdbcEngineListener(@NotNull JdbcEngineListener listener) {
    myDispatcher.addListener(listener);
  }

  public void removeJdbcEngineListener(@NotNull JdbcEngineListener listener) {
    myDispatcher.removeListener(listener);
  }

  /**
   * Console path: result sets go to the processor by 1-based index, and each other result prints
   * "N row(s) affected" or "completed" with time since execution began. The row cap is set only
   * for a later page, so start 101 with page size 50 caps at 152 rows, while the first page is
   * uncapped. Returns true only when every result was walked. If no result was handled and nothing
   * failed, as when no connection is available, the processor gets a null result set from the
   * finally block.
   */
  private boolean executeStatementInner(String query, int start, final int pageSize, ResultSetProcessor processor) {
    Statement statement = null;
    boolean resultProcessed = false;
    boolean done = false;
    boolean hasErrors = false;
    int resultSetIndex = 0;

    final long timestamp = System.currentTimeMillis();
    try {
      final Connection connection = getConnection();
      if (connection == null) {
        return done;
      }

      myDispatcher.getMulticaster().beforeExecute(this, query);

      statement = openStatement(connection.createStatement());
      if (start > 0 && pageSize > 0) {
        statement.setMaxRows(start + pageSize + 1);
      }

      boolean resultSetHere = statement.execute(query);
      int updateCount = statement.getUpdateCount();

      do {
        resultProcessed = true;

        final ResultSet resultSet;
        if (updateCount > 0 || !resultSetHere) {
          resultSet = null;
        }
        else {
          resultSet = statement.getResultSet();
        }


        if (resultSet != null) {
          resultSetIndex++;
          processor.handleResultSet(resultSet, timestamp, resultSetIndex);
        }
        else {
          long time = System.currentTimeMillis() - timestamp;
          // Time is measured from the start of the whole statement, not per result.
          myOutputHandler.print(((updateCount != -1) ? (updateCount + " row(s) affected") : "completed") + " in " + time + " ms");
          myOutputHandler.forceSelect();
        }
        resultSetHere = statement.getMoreResults();
        updateCount = statement.getUpdateCount();
      }
      while (resultSetHere || updateCount != -1);
      done = true;
      myDispatcher.getMulticaster().afterExecute(this, query);
    }
    catch (Throwable e) {
      hasErrors = true;
      try {
        if (!done) {
          // afterExecute already ran when done is true, so listeners are not notified twice.
          myDispatcher.getMulticaster().afterExecute(this, query);
        }
      }
      catch (Exception e1) {
        handleException(e1, null, myOutputHandler, myDataSource);
      }
      finally {
        // When done is true the failure came from afterExecute after all results were read, so the
        // statement's warnings are not read again.
        handleException(e, query, done ? null : statement, myOutputHandler, myDataSource);
        processor.handleError(e);
      }
      return done;
    }
    finally {
      closeStatement(statement);
      try {
        if (!resultProcessed && !hasErrors) {
          processor.handleResultSet(null, timestamp, ++resultSetIndex);
        }
      }
      catch (Exception e) {
        LOG.warn(e);
      }

    }
    return done;
  }

  /**
   * Null, closed, or failing isClosed all count as not ready. While the connection is open and
   * auto-commit is wanted, it applies the data source's read-only flag. A failure to set that flag
   * is only logged.
   */
  private boolean isConnectionReady(Connection connection) {
    if (connection == null) {
      return false;
    }
    boolean isClosed;
    try {
      isClosed = connection.isClosed();
      if (!isClosed && myAutocommit) {
        try {
          connection.setReadOnly(myDataSource.isReadOnly());
        }
        catch (Exception e) {
          LOG.warn(e);
        }
      }
    }
    catch (Exception e) {
      return false;
    }
    return !isClosed;
  }

  /**
   * Returns the single table behind a result, or null. Every column must carry the same catalog,
   * schema and table, otherwise it falls back to matching the query text. A table found without a
   * primary key is accepted only if the result has as many columns as the table. With a key, every
   * key column name must appear among the result columns, ignoring case. For example, with key id,
   * the columns id and name pass, but name alone does not.
   */
  public DatabaseTableLongInfo detectTable(String queryText, List<TabularDataHandler.Column> columns) {
    if (columns.isEmpty()) return null;
    TabularDataHandler.Column tableColumn = null;
    for (TabularDataHandler.Column column : columns) {
      // One column with no table name makes the whole result unattributable.
      if (!StringUtil.isNotEmpty(column.table)) {
        tableColumn = null;
        break;
      }
      if (tableColumn != null) {
        if (!(Comparing.equal(column.catalog, tableColumn.catalog) && Comparing.equal(column.schema, tableColumn.schema) &&
              Comparing.equal(column.table, tableColumn.table))) {
          tableColumn = null;
          break;
        }
      }
      tableColumn = column;
    }
    DatabaseTableLongInfo table = tableColumn == null
                                  ? null
                                  : DbUtil.findTable(myDataSource, tableColumn.table, tableColumn.schema, tableColumn.catalog);
    if (table != null) {
      final DatabaseTableKeyInfo pk = table.getPrimaryKey();
      if (pk == null) {
        if (columns.size() == table.getColumns().size()) {
          return table;
        }
        return null;
      }

      if (columns.size() < pk.getColumnCount()) {
        return null;
      }

      for (final String name : pk.getColumnNames()) {
        boolean found = false;
        for (final TabularDataHandler.Column column : columns) {
          if (Comparing.strEqual(name, column.name, false)) {
            found = true;
            break;
          }
        }

        if (!found) {
          return null;
        }
      }
    }
    else {
      table = detectTableRegexp(queryText, tableColumn, myDataSource);
    }
    return table;
  }

  /**
   * Matches only whole "... * from X" queries, case-insensitively and across newlines. After X may
   * come an alias, or a where, order, group, having or limit clause, or both. So "select * from t
   * x where a=1" matches but "select * from t join u on ..." does not. Table names taken from the
   * column win. Otherwise the dotted name is right-aligned into catalog, schema and table slots
   * padded with empty strings. For example, "app.users" gives "", "app", "users", and "a.b.c.d"
   * keeps b, c and d.
   */
  @Nullable
  public static DatabaseTableLongInfo detectTableRegexp(String queryText, TabularDataHandler.Column tableColumn,
                                                        @Nullable final LocalDataSource dataSource) {
    final String tail = "(?:(where|order|group|having|limit)\\s+.+)";
    final Matcher matcher =
      Pattern.compile("(?is)[^(,]*\\*\\s+from\\s+([^\\s,]*)(?:\\s+((?:(where|order|group|having|limit)\\s+.+)|[\\w]+\\s*(?:(where|order|group|having|limit)\\s+.+)?))?")
        .matcher(queryText);
    final boolean selectAll = matcher.matches();
    if (selectAll) {
      if (tableColumn != null) {
        return new DatabaseTableData(tableColumn.table, tableColumn.schema, tableColumn.catalog, "TABLE", dataSource);
      }
      else {
        final String[] parts = matcher.group(1).split("\\.");
        final String[] qname = new String[3];
        Arrays.fill(qname, "");
        System.arraycopy(parts, Math.max(0, parts.length - qname.length), qname, Math.max(0, qname.length - parts.length),
                         Math.min(qname.length, parts.length));
        final DatabaseDialect dialect = dataSource == null ? null : DbImplUtil.guessDatabaseDialect(dataSource);
        // Dialects listed here fold unquoted names to upper case and PostgreSQL to lower case. For
        // example, on Oracle "app.users" becomes APP.USERS, while quoted parts stay unchanged.
        final boolean unquotedUp =
          dialect == OracleDialect.INSTANCE || dialect == Db2Dialect.INSTANCE || dialect == DerbyDialect.INSTANCE ||
          dialect == HsqldbDialect.INSTANCE || dialect == H2Dialect.INSTANCE;
        final boolean unquotedDown = dialect == PostgresqlDialect.INSTANCE;
        if (unquotedUp || unquotedDown) {
          for (int i = 0; i < qname.length; i++) {
            if (!StringUtil.isQuotedString(qname[i])) {
              qname[i] = unquotedUp ? StringUtil.toUpperCase(qname[i]) : StringUtil.toLowerCase(qname[i]);
            }
          }
        }
        return new DatabaseTableData(qname[2], qname[1], qname[0], "TABLE", dataSource);
      }
    }
    return null;
  }

  @NotNull
  public DatabaseDialect detectDatabaseDialect() {
    // Falls back to the generic dialect when none can be guessed.
    return ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(myDataSource), GenericDialect.INSTANCE);
  }

  public boolean isReadOnly() {
    return myDataSource.isReadOnly();
  }

  /**
   * Builds one DELETE whose WHERE clause uses the key columns: the primary key columns, or all
   * non-LOB columns when there is no key. Per-column nullability is computed across all rows so
   * one prepared statement fits every row. Each row's full value array becomes one parameter list,
   * and binding picks values out of it by columnNum.
   */
  public Future<?> deleteRows(DatabaseTableLongInfo table,
                              List<TabularDataHandler.Column> columns,
                              List<TabularDataHandler.Row> rows,
                              TabularDataHandler handler, ActionCallback callback) {
    final List<TabularDataHandler.Column> keyColumns = filterColumns(table, columns);
    final Boolean[] columnNullability = calcColumnsNullability(rows);
    DdlBuilder builder = DbImplUtil.createBuilderForExec(myDialect);
    builder.keyword("DELETE").space().keyword("FROM").space().qualifiedRef(table).space();
    builder.keyword("WHERE").space();
    DbImplUtil.composeWhereCondition(builder, keyColumns, columnNullability, null, myDialect);
    String sql = builder.getStatement();
    List<List<Object>> params = new ArrayList<List<Object>>();
    for (TabularDataHandler.Row row : rows) {
      params.add(Arrays.asList(row.values));
    }
    return executeUpdateStatement(sql, keyColumns, params, callback);
  }

  /**
   * Sets one column to newValue in every given row, matching rows by key columns as deleteRows
   * does. Every dialect except SQLite, PostgreSQL, T-SQL and Sybase gets the table alias t, so the
   * shape is UPDATE table t SET t.column = ? WHERE ..., with the where clause qualified by t.
   */
  public Future<?> updateRows(DatabaseTableLongInfo table,
                              List<TabularDataHandler.Column> columns,
                              List<TabularDataHandler.Row> rows,
                              int columnIdx,
                              Object newValue,
                              TabularDataHandler handler, ActionCallback callback) {
    final List<TabularDataHandler.Column> keyColumns = filterColumns(table, columns);
    final Boolean[] columnNullability = calcColumnsNullability(rows);
    final TabularDataHandler.Column targetColumn = columns.get(columnIdx);
    final boolean alias = myDialect != SqliteDialect.INSTANCE &&
                          myDialect != PostgresqlDialect.INSTANCE &&
                          myDialect != TsqlDialect.INSTANCE &&
                          myDialect != SybaseDialect.INSTANCE;
    DdlBuilder builder = DbImplUtil.createBuilderForExec(myDialect);

    builder.keyword("UPDATE").space().qualifiedRef(table).space();
    if (alias) {
      builder.alias("t").space();
    }
    builder.keyword("SET").space();
    if (alias) {
      builder.alias("t").symbol(".");
    }
    builder.identifier(targetColumn.name).space().symbol("=").space().symbol("?").space();
    builder.keyword("WHERE").space();
    DbImplUtil.composeWhereCondition(builder, keyColumns, columnNullability, alias ? "t" : null, myDialect);

    String sql = builder.getStatement();
    final List<TabularDataHandler.Column> paramColumns = new ArrayList<TabularDataHandler.Column>();
    // The first parameter is a copy of the target column whose columnNum is columns.size(). That
    // position is where newValue is appended to each row below. With 4 columns the row values use
    // indices 0 to 3 and newValue sits at 4.
    paramColumns.add(new TabularDataHandler.Column(columns.size(), targetColumn.name, targetColumn.type, targetColumn.typeName, targetColumn.clazz));
    paramColumns.addAll(keyColumns);
    List<List<Object>> params = new ArrayList<List<Object>>();
    for (TabularDataHandler.Row row : rows) {
      params.add(Arrays.asList(ArrayUtil.append(row.values, newValue)));
    }
    return executeUpdateStatement(sql, paramColumns, params, callback);
  }

  /**
   * For each value position, TRUE means null in every row, FALSE means null in none and null means
   * mixed. For example, [null, null] gives TRUE, [1, null] gives null and [1, 2] gives FALSE. The
   * width is taken from the first row, an empty list gives an empty array, and scanning a column
   * stops as soon as it is known to be mixed.
   */
  @NotNull
  private static Boolean[] calcColumnsNullability(List<TabularDataHandler.Row> rows) {
    if (rows.isEmpty()) {
      return new Boolean[0];
    }

    final Boolean[] nullValues = new Boolean[rows.get(0).values.length];
    for (int i = 0; i < nullValues.length; i++) {
      boolean hasNulls = false;
      boolean hasValues = false;
      for (final TabularDataHandler.Row row : rows) {
        final boolean nullValue = row.values[i] == null;
        hasNulls |= nullValue;
        hasValues |= !nullValue;
        if (hasNulls && hasValues) {
          break;
        }
      }
      nullValues[i] = hasNulls && hasValues ? null : (hasNulls ? Boolean.TRUE : Boolean.FALSE);
    }
    return nullValues;
  }

  /**
   * Guesses the dialect again here instead of using myDialect. It builds one INSERT with a "?" per
   * result column, and executes it once per row.
   */
  public Future<?> insertRows(DatabaseTableLongInfo table,
                              List<TabularDataHandler.Column> columns,
                              List<TabularDataHandler.Row> rows,
                              TabularDataHandler handler, ActionCallback callback) {
    final DatabaseDialect dialect = ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(myDataSource), GenericDialect.INSTANCE);
    DdlBuilder builder = DbImplUtil.createBuilderForExec(dialect);
    List<String> colNames = new ArrayList<String>();
    List<String> colValues = new ArrayList<String>();
    for (TabularDataHandler.Column column : columns) {
      colNames.add(column.name);
      colValues.add("?");
    }
    dialect.sqlInsertInto(builder, table, colNames, "VALUES (" + StringUtil.join(colValues, ", ") + ")");
    String sql = builder.getStatement();
    List<List<Object>> params = new ArrayList<List<Object>>();
    for (TabularDataHandler.Row row : rows) {
      params.add(Arrays.asList(row.values));
    }
    return executeUpdateStatement(sql, columns, params, callback);
  }

  /**
   * Without a primary key it keeps every column except CLOB and BLOB ones. With a key it keeps
   * only columns whose names match key columns, ignoring case. Either way the result keeps the
   * order of the result columns.
   */
  @NotNull
  private static List<TabularDataHandler.Column> filterColumns(@NotNull DatabaseTableLongInfo table, @NotNull List<TabularDataHandler.Column> columns) {
    final DatabaseTableKeyInfo primaryKey = table.getPrimaryKey();
    final ArrayList<TabularDataHandler.Column> result = new ArrayList<TabularDataHandler.Column>(columns.size());
    if (primaryKey == null) {
      for (TabularDataHandler.Column column : columns) {
        if (column.type == Types.CLOB || column.type == Types.BLOB) {
          continue;
        }
        result.add(column);
      }
    }
    else {
      final Set<String> set = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
      ContainerUtil.addAll(set, primaryKey.getColumnNames());
      for (TabularDataHandler.Column column : columns) {
        if (!set.contains(column.name)) {
          continue;
        }
        result.add(column);
      }
    }
    return result;
  }

  /**
   * Queues the statement; the callback receives true only when every parameter set ran without
   * error.
   */
  public Future<?> executeUpdateStatement(final String sql, final List<TabularDataHandler.Column> columns,
                                          final List<List<Object>> params, final ActionCallback callback) {
    return submitRunnable(new Callable<Boolean>() {
      public Boolean call() {
        return executeUpdateStatementInner(sql, columns, params);
      }
    }, callback);
  }

  /**
   * Binds each parameter list in column order, runs executeUpdate and sums the counts, then prints
   * the total and elapsed time. Parameters numbered above escapeIdx are bound with escaping
   * requested. For UPDATE only parameter 1, the new value, is bound without it. For DELETE every
   * parameter has it, and for INSERT none does. Any failure prints the error with the statement
   * warnings and returns false.
   */
  private boolean executeUpdateStatementInner(String sql, List<TabularDataHandler.Column> columns, List<List<Object>> params) {
    final int escapeIdx = StringUtil.startsWithIgnoreCase(sql, "update") ? 1 : (StringUtil.startsWithIgnoreCase(sql, "delete") ? 0 : columns.size());
    PreparedStatement statement = null;
    boolean done = true;
    final long timestamp = System.currentTimeMillis();
    try {
      final Connection connection = getConnection();
      if (connection == null) {
        return false;
      }

      statement = openStatement(connection.prepareStatement(sql));
      int updateCount = 0;

      for (List<Object> list : params) {
        int i = 0;
        for (TabularDataHandler.Column column : columns) {
          i++;
          // Values come from each list by the column's columnNum, not by loop position, so key
          // columns pick their own slots out of a full row.
          setStatementParameter(statement, i, column, list.get(column.columnNum), i > escapeIdx, myDialect);
        }
        updateCount += statement.executeUpdate();
      }

      long time = System.currentTimeMillis() - timestamp;
      final String message = ((updateCount != -1) ? (updateCount + " row(s) affected") : "completed") + " in " + time + " ms";
      myOutputHandler.print(message);
      return done;
    }
    catch (Exception e) {
      done = false;
      handleException(e, sql, statement, myOutputHandler, myDataSource);
      return done;
    }
    finally {
      closeStatement(statement);
    }
  }

  /**
   * Branch order matters. Null binds a typed null from the column's JDBC type. File-backed LOBs
   * are streamed, in-memory blobs bind as bytes and in-memory clobs as escaped strings. PostgreSQL
   * bit, varbit and tid bind as Types.OTHER before the Date check. Dates convert by column type,
   * so a Date in a TIME column becomes java.sql.Time with the same milliseconds, and any other
   * type becomes java.sql.Date. Everything else goes through escapeSql and setObject.
   */
  private static void setStatementParameter(PreparedStatement statement, int idx, TabularDataHandler.Column column, Object value,
                                            boolean needsEscaping, final DatabaseDialect dialect) throws Exception {
    if (value == null) {
      statement.setNull(idx, column.type);
    }
    else if (value instanceof LobInfo.FileBlobInfo) {
      LobInfo.FileBlobInfo info = (LobInfo.FileBlobInfo)value;
      statement.setBlob(idx, new FileBlob(info.file));
    }
    else if (value instanceof LobInfo.FileClobInfo) {
      LobInfo.FileClobInfo info = (LobInfo.FileClobInfo)value;
      statement.setClob(idx, new FileClob(info.file, info.charset));
    }
    else if (value instanceof LobInfo.BlobInfo) {
      statement.setBytes(idx, ((LobInfo.BlobInfo)value).data);
    }
    else if (value instanceof LobInfo.ClobInfo) {
      statement.setString(idx, DbImplUtil.escapeSql(((LobInfo.ClobInfo)value).data, needsEscaping, dialect));
    }
    else if (dialect == PostgresqlDialect.INSTANCE &&
             ("bit".equals(column.typeName) || "varbit".equals(column.typeName) || "tid".equals(column.typeName))) {
      statement.setObject(idx, value, Types.OTHER);
    }
    else if (value instanceof Date) {
      final long millis = ((Date)value).getTime();
      if (column.type == Types.TIMESTAMP) {
        statement.setTimestamp(idx, new Timestamp(millis));
      }
      else if (column.type == Types.TIME) {
        statement.setTime(idx, new Time(millis));
      }
      else {
        statement.setDate(idx, new java.sql.Date(millis));
      }
    }
    else {
      statement.setObject(idx, DbImplUtil.escapeSql(value, needsEscaping, dialect));
    }
  }

  /**
   * Same as the full form without statement text.
   */
  public static void handleException(Throwable e,
                                     @Nullable final Statement statement,
                                     final OutputHandler outputHandler, @NotNull DataSource dataSource) {
    handleException(e, null, statement, outputHandler, dataSource);
  }

  /**
   * Prints the statement text, then each SQL warning with its code prefix, remembering the last
   * message. Next it prints the outer SQLException when it wraps a cause, then handles the root
   * cause by type. A message equal to the last printed one is skipped, so a warning and a root
   * error both reading "x" appear once. EOFException is tested before IOException, so it means a
   * process exit only when the outer throwable is a RemoteException.
   */
  public static void handleException(final Throwable e,
                                     @Nullable final String statementText,
                                     @Nullable final Statement statement,
                                     final OutputHandler outputHandler, @NotNull DataSource dataSource) {
    if (StringUtil.isNotEmpty(statementText)) {
      outputHandler.notifyStatement(statementText);
    }
    String currentMessage = null;
    if (statement != null) {
      try {
        for (SQLWarning warnings = statement.getWarnings(); warnings != null; warnings = warnings.getNextWarning()) {
          currentMessage = warnings.getLocalizedMessage();
          outputHandler.error(getSqlExceptionCode(warnings) + currentMessage, null);
        }
      }
      catch (Exception ignore) {
      }
    }

    Throwable rootCause = e;
    while (rootCause.getCause() != null) {
      rootCause = rootCause.getCause();
    }
    if (e != rootCause && e instanceof SQLException) {
      final String localizedMessage = e.getLocalizedMessage();
      if (!Comparing.equal(localizedMessage, currentMessage)) {
        outputHandler.error(getSqlExceptionCode((SQLException)e) + localizedMessage, null);
        currentMessage = localizedMessage;
      }
    }
    if (rootCause instanceof SQLException) {
      final String localizedMessage = rootCause.getLocalizedMessage();
      if (!Comparing.equal(localizedMessage, currentMessage)) {
        outputHandler.error(getSqlExceptionCode(((SQLException)rootCause)) + localizedMessage, null);
      }
      ExceptionUtil.getUserStackTrace(rootCause, LOG);
    }
    else if (rootCause instanceof RemoteException) {
      outputHandler.error(rootCause.toString(), null);
      ExceptionUtil.getUserStackTrace(rootCause, LOG);
    }
    else if (rootCause instanceof EOFException && e instanceof RemoteException) {
      outputHandler.error(dataSource.getName() + ": process exited", null);
    }
    else if (rootCause instanceof IOException) {
      outputHandler.error(rootCause.toString(), null);
    }
    else if (rootCause instanceof ExecutionException) {
      outputHandler.error(rootCause.getLocalizedMessage(), null);
    }
    else if (rootCause instanceof OutOfMemoryError) {
      outputHandler.error(DatabaseMessages.message("error.message.remote.oomerror", dataSource.getName()), null);
      LOG.info(rootCause);
    }
    else {
      outputHandler.error(null, rootCause);
    }

    // Only the extended handler can be asked to bring the output forward.
    if (outputHandler instanceof OutputHandler.Ex) {
      ((OutputHandler.Ex)outputHandler).forceSelect();
    }
  }

  /**
   * Builds a prefix from SQL state and vendor code. For example, state 42000 with code 1064 gives
   * "[42000][1064] ", state 08001 with code 0 gives "[08001] ", an empty state with code 17 gives
   * "[17] ", and an empty state with code 0 gives "".
   */
  private static String getSqlExceptionCode(final SQLException e) {
    final String state = e.getSQLState();
    final int code = e.getErrorCode();
    if (StringUtil.isEmpty(state)) {
      return code != 0 ? "[" + code + "] " : "";
    }
    else {
      return code != 0 ? "[" + state + "][" + code + "] " : "[" + state + "] ";
    }
  }

  /**
   * @param start         > 0 start of results, < 0 means  handle last page
   * @param pageSize      if pageSize == 1 it's scroll to new row request, 0 means full result set
   * @param timestamp     when statement execution is started
   * @param logResults    whether to print the retrieved rows summary to the output
   * @return number of rows retrieved
   */
  private int printResultSet(ResultSet resultSet, int resultSetIndex, String sqlQuery, int start, int pageSize, TabularDataHandler handler,
                             long timestamp, boolean logResults) throws Exception {
    // The handler may decline this result set, in which case nothing is read and 0 is returned.
    if (!handler.beforeSetColumns(resultSetIndex)) {
      return 0;
    }
    // A negative start buffers through LastPageHandler and reads the whole result, since a page
    // size of -1 never reaches rowsToLoad 0.
    if (start < 0) {
      handler = new LastPageHandler(handler, start, pageSize);
      pageSize = -1;
    }
    // Time until fetching begins; the report later shows it together with the total time.
    long time = System.currentTimeMillis() - timestamp;
    final RemoteResultSet remoteResultSet = ObjectUtils.assertNotNull(RemoteUtil.castToRemote(resultSet, RemoteResultSet.class));
    int rowCount = 0;
    int rowNum = 0;
    // Page size 50 loads chunks of 5, page size 5 loads chunks of 1, and an unlimited read loads
    // 100 rows per chunk.
    int chunkSize = pageSize > 0 ? Math.max(pageSize / 10, 1) : 100;
    boolean hasNext = true;
    ArrayList<TabularDataHandler.Row> rows = new ArrayList<TabularDataHandler.Row>(chunkSize);

    try {
      final TabularDataHandler.Column[] columnsDescr = getColumnDescriptors(resultSet, myDialect);
      handler.setColumns(sqlQuery, columnsDescr, start);

      if (start > 1) {
        // rowNum becomes the position reached, so the next row read is numbered start.
        rowNum = remoteResultSet.scrollToPosition(1, start - 1); // scrolled to firstRow - 1
      }

      // A single-row request reads one row directly through JDBC. hasNext stays true, so the total
      // passed on is one past that row.
      if (pageSize == 1) {
        // navigate single
        if (resultSet.next()) {
          rows.add(getCurrentRow(resultSet, columnsDescr, ++rowNum, myDialect));
          rowCount = 1;
        }
      }
      else {
        // process all
        while (hasNext && myCurrentStatement != null) {
          int rowsToLoad = pageSize > 0 ? Math.min(chunkSize, pageSize - rowCount) : chunkSize;
          if (rowsToLoad == 0) {
            break;
          }

          final List<Object[]> data =
            (List<Object[]>)RemoteUtil.handleRemoteResult(remoteResultSet.getObjects(rowsToLoad, myDialect.getClass().getSimpleName()),
                                                          List.class, this);

          // A chunk shorter than requested means the result set is exhausted.
          hasNext = data.size() == rowsToLoad;
          rowCount += data.size();

          for (Object[] rowData : data) {
            rows.add(new TabularDataHandler.Row(++rowNum, rowData));
            // Rows are handed over every time a full chunk accumulates; the remainder is flushed
            // in finally.
            if (rows.size() == chunkSize) {
              handler.addRows(rows);
              rows = new ArrayList<TabularDataHandler.Row>(chunkSize);
            }
          }
        }

        // check whether more rows remain beyond the loaded ones
        if (hasNext) {
          // After a full page, one extra next call tells whether more rows remain. This is why the
          // row cap is set one above the page.
          hasNext = remoteResultSet.next();
        }
      }
    }
    finally {
      // Flushes buffered rows even when fetching threw.
      if (!rows.isEmpty()) {
        handler.addRows(rows);
      }

      long totalTime = System.currentTimeMillis() - timestamp;
      // For a last page, the start and count come from the buffer span. For example, 120 rows with
      // start -50 keep rows 71 to 120, so the report says 50 rows from 71.
      if (start < 0) {
        LastPageHandler lastPage = (LastPageHandler)handler;
        start = lastPage.start;
        if (rowCount != 0) {
          rowCount = lastPage.rows[lastPage.lastRow].rowNum - lastPage.rows[lastPage.firstRow].rowNum + 1;
        }
      }

      if (logResults) {
        final String reportText;
        if (rowCount == 0) {
          reportText = DatabaseMessages.message("console.response.zero.rows.retrieved.in.1", time + "/" + totalTime);
        }
        else {
          reportText = DatabaseMessages.message("console.response.0.rows.retrieved.starting.from.1.in.2", rowCount, start, time + "/" + totalTime);
        }
        myOutputHandler.print(reportText);
      }

      // The handler learns that more rows exist by getting one more than the last row number. A
      // full first page of 50 with more remaining passes 51, and an exhausted one passes 50.
      if (hasNext) {   // has more
        rowNum++;
      }
      handler.afterLastRowAdded(rowNum);
    }
    return rowCount;
  }

  /**
   * Reads JDBC metadata, which is 1-based, into a 0-based array whose columnNum matches each row's
   * value index. Names come from column labels, so query aliases appear. PostgreSQL bit and varbit
   * are treated as VARCHAR and money as JAVA_OBJECT. The listed Oracle codes are remapped to
   * TIMESTAMP or VARCHAR.
   */
  public static TabularDataHandler.Column[] getColumnDescriptors(ResultSet resultSet, DatabaseDialect dialect) throws SQLException {
    final ResultSetMetaData metaData = resultSet.getMetaData();
    final int count = metaData.getColumnCount();
    final TabularDataHandler.Column[] columnsDescr = new TabularDataHandler.Column[count];
    int columnNum = 0;
    for (int i = 1; i <= count; i++) {
      final String name = metaData.getColumnLabel(i);
      final String typeName = metaData.getColumnTypeName(i);
      int type = metaData.getColumnType(i);
      final String clazz = metaData.getColumnClassName(i);
      final String catalog = metaData.getCatalogName(i);
      final String schema = metaData.getSchemaName(i);
      final String table = metaData.getTableName(i);
      final int precision = metaData.getPrecision(i);
      final int scale = metaData.getScale(i);

      // dialect-specific type corrections
      if (dialect == PostgresqlDialect.INSTANCE) {
        if ("bit".equals(typeName) || "varbit".equals(typeName)) {
          type = Types.VARCHAR;
        }
        else if ("money".equals(typeName)) {
          type = Types.JAVA_OBJECT;
        }
      } else if (dialect == OracleDialect.INSTANCE) {
        if (type == -101 || type == -102) {
          type = Types.TIMESTAMP;
        } else if (type == 2007) {
          type = Types.VARCHAR;
        }
      }

      columnsDescr[i - 1] = new TabularDataHandler.Column(columnNum++, name, type, typeName, clazz, precision, scale, catalog, schema, table);
    }
    return columnsDescr;
  }

  /**
   * Publishing the statement lets cancelPendingRequests reach it and lets printResultSet's fetch
   * loop run.
   */
  private <T extends Statement> T openStatement(T statement) {
    myCurrentStatement = statement;
    return statement;
  }

  /**
   * Closes only while a connection reference is still held, so after terminate or dispose the
   * close is skipped. The current statement is cleared even if closing fails.
   */
  private void closeStatement(Statement statement) {
    if (statement != null) {
      try {
        if (myConnection != null) {
          statement.close();
        }
      }
      catch (Exception e) {
        handleException(e, statement, myOutputHandler, myDataSource);
      }
      myCurrentStatement = null;
    }
  }

  /**
   * Detaches the connection at once, then queues the rollback and close behind any pending work. A
   * rollback happens only in manual-commit mode, and its errors are ignored. shutdown stops new
   * submissions while letting already queued tasks, including this one, run.
   */
  public void dispose() {
    final Connection connection = myConnection;
    myConnection = null;
    if (connection != null) {
      submitRunnable(new Callable<Boolean>() {
        public Boolean call() {
          try {
            if (!connection.getAutoCommit()) {
              connection.rollback();
            }
          }
          catch (Exception e) {
          }
          finally {
            SQLUtil.closeConnectionSafe(connection);
          }
          return true;
        }
      }, null);
    }

    myExecutorService.shutdown();
  }

  /**
   * Callback used by executeStatementInner. handleResultSet receives null when no result was
   * processed and no error occurred.
   */
  private interface ResultSetProcessor {
    void handleResultSet(@Nullable ResultSet resultSet, long timestamp, int resultSetIndex) throws Exception;

    void handleError(@NotNull Throwable error);
  }

  /**
   * Reads the current row using 1-based JDBC indices. Columns guessed to be BLOB or CLOB are read
   * as Blob or Clob, falling back to getObject if the driver refuses. PostgreSQL bit and varbit
   * are read as strings, matching their VARCHAR type correction.
   */
  private static TabularDataHandler.Row getCurrentRow(final ResultSet resultSet, final TabularDataHandler.Column[] columnsDescr,
                                                      final int rowNum, final DatabaseDialect dialect) throws SQLException {
    final Object[] objects = new Object[columnsDescr.length];
    for (int i = 1; i <= columnsDescr.length; i++) {
      final TabularDataHandler.Column column = columnsDescr[i - 1];
      Object value;
      final int jdbcType = DefaultValuesExtractor.guessJdbcType(column);
      if (jdbcType == Types.BLOB || jdbcType == Types.CLOB) {
        try {
          if (jdbcType == Types.BLOB) {
            value = resultSet.getBlob(i);
          }
          else {
            value = resultSet.getClob(i);
          }
        }
        catch (SQLException e) {
          value = resultSet.getObject(i);
        }
      }
      else if (dialect == PostgresqlDialect.INSTANCE &&
          ("bit".equals(column.typeName) || "varbit".equals(column.typeName))) {
        value = resultSet.getString(i);
      }
      else {
        value = resultSet.getObject(i);
      }
      objects[i - 1] = value;
    }
    return new TabularDataHandler.Row(rowNum, objects);
  }

  /**
   * Keeps only the last rows of a result in a ring buffer of max(pageSize, -start) slots. It holds
   * back columns and rows and replays them to the delegate in row order only at afterLastRowAdded.
   * Row numbers must start at 1 and be consecutive, which holds because a negative start never
   * scrolls.
   */
  private static class LastPageHandler implements TabularDataHandler {
    final TabularDataHandler delegate;
    final int pageSize;
    int start;
    private String queryText;
    private Column[] columnInfos;
    final TabularDataHandler.Row[] rows;
    /**
     * -1 marks an empty buffer; afterLastRowAdded then sends empty columns and a zero total.
     */
    int lastRow = -1;
    int firstRow = 0;

    public LastPageHandler(final TabularDataHandler handler, final int start, final int size) {
      delegate = handler;
      this.start = start;
      pageSize = size;
      rows = new TabularDataHandler.Row[Math.max(pageSize, -start)];
    }

    /**
     * Always accepts, since printResultSet has already asked the delegate.
     */
    public boolean beforeSetColumns(int resultSetIndex) {
      return true;
    }

    /**
     * The first row number is ignored here; the real one is sent to the delegate at replay time.
     */
    public void setColumns(String queryText, Column[] infos, int firstRowNum) {
      this.queryText = queryText;
      columnInfos = infos;
    }

    public void addRows(List<Row> rows) {
      if (rows.isEmpty()) {
        return;
      }
      for (Row row : rows) {
        // Once row numbers pass the buffer size the buffer is full, so the oldest slot is
        // overwritten and firstRow moves on with lastRow. With 3 slots and rows 1 to 5, rows 3, 4
        // and 5 remain and firstRow ends at index 2.
        if (row.rowNum > this.rows.length) {
          firstRow++;
          firstRow %= this.rows.length;
        }
        lastRow++;
        lastRow %= this.rows.length;
        this.rows[lastRow] = row;
      }
      // Tracks the number of the oldest buffered row, which printResultSet reads back as the
      // reported start.
      start = this.rows[firstRow].rowNum;
    }

    /**
     * When the buffer wraps, the rows go out in two slices. With 3 slots and rows 1 to 5, firstRow
     * is 2 and lastRow is 1, so row 3 is sent first and then rows 4 and 5. An unwrapped buffer
     * goes out as one slice, leaving unused slots out.
     */
    public void afterLastRowAdded(int total) {
      if (lastRow < 0) {
        delegate.setColumns(queryText, columnInfos, 0);
        delegate.afterLastRowAdded(0);
        return;
      }

      delegate.setColumns(queryText, columnInfos, rows[firstRow].rowNum);
      final List<Row> rows = Arrays.asList(this.rows);
      if (firstRow > lastRow) {
        delegate.addRows(rows.subList(firstRow, this.rows.length));
        delegate.addRows(rows.subList(0, lastRow + 1));
      }
      else {
        delegate.addRows(rows.subList(firstRow, lastRow + 1));
      }
      delegate.afterLastRowAdded(total);
    }

    /**
     * Passes through the delegate's page size.
     */
    public int getPageSize() {
      return delegate.getPageSize();
    }

    /**
     * Passes errors straight to the delegate without buffering.
     */
    public void handleError(@NotNull final Throwable error, final Object source) {
      delegate.handleError(error, source);
    }
  }
}
