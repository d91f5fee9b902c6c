/*
 * Runs user-supplied SQL text against a project's local data source as a background task, then
 * refreshes its metadata and selects the affected element in the database view. The constructor
 * wraps the data source's delegate in a LoaderContext that every step shares. setStatement
 * supplies the text, generateQueries splits it, and runStatements connects, calls executeQueries,
 * and registers a one-time UI update before refreshing metadata. Errors from every stage go into
 * one ErrorHandler, whose summary is shown when the returned callback is rejected.
 */
package com.intellij.persistence.database.view;

import com.intellij.execution.ExecutionException;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.ErrorHandler;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseNotifications;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DatabaseRefactoringHandler {

  private String myStatement = "";
  private DbDataSourceElement myDataSource;
  private LoaderContext myContext;

  public DatabaseRefactoringHandler(DbDataSourceElement dataSource) {
    myDataSource = dataSource;
    final Object delegate = dataSource.getDelegate();
    // A delegate that is not a DataSource gives the context a null data source. runStatements
    // requires a LocalDataSource, so it then rejects at once.
    myContext = new LoaderContext(delegate instanceof DataSource ? (DataSource)delegate : null);
  }

  public DatabaseRefactoringHandler setStatement(String statement) {
    myStatement = statement;
    return this;
  }

  public LoaderContext getContext() {
    return myContext;
  }

  public List<String> generateQueries(LoaderContext context) {
    // Splits on every semicolon and trims each piece. For "create table t(a int); drop table u"
    // the result is "create table t(a int)" and "drop table u".
    return ContainerUtil.map(StringUtil.split(myStatement, ";"), new Function<String, String>() {
      @Override
      public String fun(String s) {
        return s.trim();
      }
    });
  }

  public ActionCallback runStatements() {
    final Project project = myDataSource.getProject();
    // Returns a separate, already rejected callback without starting a task, so the error
    // notification registered below never fires for this case.
    if (!(myContext.getDataSource() instanceof LocalDataSource))
      return new ActionCallback.Rejected();
    final LocalDataSource dataSourceDelegate = (LocalDataSource)myContext.getDataSource();
    final ActionCallback callback = new ActionCallback();
    final ErrorHandler errorHandler = new ErrorHandler();

    // Shows collected errors only when the callback ends rejected and at least one error was
    // recorded.
    callback.doWhenRejected(new Runnable() {
      @Override
      public void run() {
        if (!errorHandler.getSummary().isEmpty())
          DataSourceUiUtil.showNotification(project, "", errorHandler.getSummary(), true);
      }
    });

    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Database update") {
      public void run(@NotNull final ProgressIndicator indicator) {
        indicator.setText("Connecting to database...");

        // Both are declared outside the try so that finally can close whatever connection was
        // opened and pass on whether any statement succeeded, even after an error or cancellation.
        Connection connection = null;
        boolean done = false;
        try {
          final List<String> queries = generateQueries(myContext);

          connection = dataSourceDelegate.getConnection(project);
          // A missing connection rejects the callback at once; finally still runs, with done false
          // and a null connection.
          if (connection == null) {
            errorHandler.addError("Database connection failed", null);
            callback.setRejected();
            return;
          }

          // Cancellation raises ProcessCanceledException, which the catch below rethrows so the
          // progress framework sees it rather than recording it as an error.
          indicator.checkCanceled();
          indicator.setText("Updating database...");

          // done is true when executeQueries ran at least one statement before stopping, so a
          // failure after some successes still counts as done.
          done = executeQueries(project, connection, queries, errorHandler, indicator) > 0;
          // The UI update is set on the context before refreshMetaData runs. Its own done flag
          // makes the listener get added only once, even if the runnable is called again.
          myContext.setErrorHandler(errorHandler).setUpdateUi(project, new Runnable() {
            boolean done;

            @Override
            public void run() {
              if (done) return;
              done = true;
              final DbPsiFacade facade = DbPsiFacade.getInstance(project);
              // The listener removes itself on the first change of the facade's modification
              // count, so selection is attempted once, and only if the data source can still be
              // found by its unique id.
              facade.addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
                @Override
                public void modificationCountChanged(DbPsiFacade psiFacade) {
                  facade.removeModificationTrackerListener(this);
                  final DbDataSourceElement dbDataSource = facade.findDataSource(dataSourceDelegate.getUniqueId());
                  if (dbDataSource == null)
                    return;
                  trySelectElement(myContext.getElementToFocus());
                }

                private boolean trySelectElement(Object elementToFocus) {
                  final DatabaseElementInfo tableInfo;
                  // Columns and keys are resolved to their owning table; any other kind of object
                  // means there is nothing to select.
                  if (elementToFocus instanceof DatabaseElementInfo)
                    tableInfo = (DatabaseElementInfo)elementToFocus;
                  else if (elementToFocus instanceof DatabaseColumnInfo)
                    tableInfo = ((DatabaseColumnInfo)elementToFocus).getTable();
                  else if (elementToFocus instanceof DatabaseTableKeyInfo)
                    tableInfo = ((DatabaseTableKeyInfo)elementToFocus).getTable();
                  else
                    return false;
                  if (tableInfo == null)
                    return false;

                  // Tables are looked up among the data source's tables and procedures among its
                  // procedures; other element infos search an empty list and find nothing.
                  final DbElement element = (DbElement)DbUtil.findElement(tableInfo.getName(),
                                                               tableInfo.getSchema(),
                                                               tableInfo.getCatalog(),

                                                               tableInfo instanceof DatabaseTableInfo
                                                               ? myDataSource.getTables()
                                                               : tableInfo instanceof DatabaseProcedureInfo
                                                                 ? myDataSource.getProcedures()
                                                                 : Collections.<DbElement>emptyList());
                  if (element == null) {
                    return false;
                  }
                  // Narrows the selection to the column or index with the focused name; when that
                  // lookup fails, the table itself is selected instead.
                  DbElement element2 = (DbElement)(elementToFocus instanceof DatabaseColumnInfo
                                       ? DbUtil.findColumn((DatabaseTableLongInfo)element, ((DatabaseColumnInfo)elementToFocus).getName())
                                       : elementToFocus instanceof DatabaseTableKeyInfo
                                         ? DbUtil.findByName(((DatabaseTableKeyInfo)elementToFocus).getName(),
                                                             ((DatabaseTableLongInfo)element).getIndices())
                                         : element);
                  if (element2 == null) {
                    element2 = element;
                  }
                  DatabaseView.select(element2, false);
                  return true;
                }
              }, project);
            }
          });
          dataSourceDelegate.refreshMetaData(connection, myContext, indicator);
        }
        catch (ProcessCanceledException pce) {
          throw pce;
        }
        catch (UnsupportedOperationException uoe) {
          // Each failure kind adds one entry to the handler: the exception message for unsupported
          // operations, a connection message naming the data source for ExecutionException, and
          // the exception itself for anything else.
          errorHandler.addError(uoe.getMessage(), null);
        }
        catch (ExecutionException ce) {
          errorHandler.addError(DatabaseMessages.message("message.text.cant.establish.connection.because.of.error",
                                                         myDataSource.getName(),
                                                         ce.getMessage()), null);
        }
        catch (Exception e) {
          errorHandler.addError(null, e);
        }
        finally {
          SQLUtil.closeConnectionSafe(connection);
          // Passes the done flag to setActionCallbackDone on every exit path, including
          // cancellation and the early return for a failed connection.
          DbUIUtil.setActionCallbackDone(callback, done);
        }
      }
    });
    return callback;
  }

  /**
   * Returns how many statements succeeded, stopping at the first failure so that later statements
   * never run.
   */
  private static int executeQueries(@NotNull Project project, @NotNull Connection connection, @NotNull List<String> generatedQueries,
                                    @NotNull ErrorHandler errorHandler, @NotNull ProgressIndicator indicator) {
    // totalCount includes blank entries, which are skipped without advancing the fraction: with
    // three entries, one of them blank, two successes end at 2/3.
    final int totalCount = generatedQueries.size();
    int count = 0;
    for (String query : generatedQueries) {
      if (StringUtil.isEmptyOrSpaces(query)) {
        continue;
      }
      indicator.checkCanceled();
      Statement statement = null;
      try {
        // Each query gets its own Statement, closed in finally whether it succeeded or not. Both
        // outcomes post the query plus a semicolon to the refactoring notification group, marked
        // INFO or ERROR.
        statement = connection.createStatement();
        statement.executeUpdate(query);
        DatabaseNotifications.REFACTORING_GROUP.createNotification(query + ";", MessageType.INFO).notify(project);
        ++count;
        indicator.setFraction((double)count / totalCount);
      }
      catch (Exception e) {
        DatabaseNotifications.REFACTORING_GROUP.createNotification(query + ";", MessageType.ERROR).notify(project);
        errorHandler.addError(null, e);
        return count;
      }
      finally {
        SQLUtil.closeStatementSafe(statement);
      }
    }
    return count;
  }
}
