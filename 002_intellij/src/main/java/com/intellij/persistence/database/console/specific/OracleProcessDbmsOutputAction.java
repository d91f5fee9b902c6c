/*
 * Toggle action that, for JDBC consoles whose data source looks like Oracle, copies DBMS_OUTPUT
 * text into the console. Turning it on attaches a MyJdbcEngineListener to the console's engine and
 * keeps that listener in the console content's user data; that stored value is also what
 * isSelected reports. Before each query the listener enables the server-side output buffer. After
 * the query it reads buffered lines one at a time into the engine's output handler, then disables
 * the buffer.
 */
package com.intellij.persistence.database.console.specific;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.util.Key;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.console.JdbcConsole;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.console.JdbcEngineListener;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.ui.content.Content;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OracleProcessDbmsOutputAction extends ToggleAction {

  /**
   * Per-content slot for the listener; a non-null value means the toggle is on for that console.
   */
  private static final Key<MyJdbcEngineListener> DBMS_LISTENER = Key.create("DBMS_LISTENER");
  /**
   * Buffer size passed to dbms_output.enable, 1024 * 1024 = 1048576.
   */
  private static final int BYTES_TO_LOAD = 1024 * 1024;

  public OracleProcessDbmsOutputAction() {
    super();
    getTemplatePresentation().setIcon(AllIcons.Toolwindows.ToolWindowMessages);
  }

  @Override
  public void update(AnActionEvent e) {
    JdbcConsole console = getOracleConsole(e);
    // Hidden and disabled for any console that is not an Oracle JDBC console; the toggle's own
    // update runs only when a console was found.
    e.getPresentation().setEnabledAndVisible(console != null);
    if (console != null) {
      super.update(e);
    }
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    final JdbcConsole console = getOracleConsole(e);
    final Content content = console == null? null : console.getContent();
    return content != null && content.getUserData(DBMS_LISTENER) != null;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    final JdbcConsole console = getOracleConsole(e);
    final Content content = console == null ? null : console.getContent();
    if (content != null) {
      final JdbcEngine engine = (JdbcEngine)console.getEngine();
      if (state) {
        // The same instance is stored in the content so that turning the toggle off can remove
        // exactly this listener from the engine.
        MyJdbcEngineListener listener = new MyJdbcEngineListener();
        engine.addJdbcEngineListener(listener);
        content.putUserData(DBMS_LISTENER, listener);
      }
      else {
        final MyJdbcEngineListener listener = content.getUserData(DBMS_LISTENER);
        if (listener != null) {
          engine.removeJdbcEngineListener(listener);
          // Clearing the slot makes isSelected return false for this content.
          content.putUserData(DBMS_LISTENER, null);
        }
      }
    }
  }

  @Nullable
  private static JdbcConsole getOracleConsole(AnActionEvent e) {
    AbstractQueryLanguageConsole console = AbstractQueryLanguageConsole.getConsole(e);
    if (console instanceof JdbcConsole) {
      // Assumes a JDBC console's engine always reports a LocalDataSource; another type would fail
      // the cast.
      LocalDataSource dataSource = (LocalDataSource)((JdbcConsole)console).getEngine().getDataSource();
      DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(dataSource);
      // Compared by identity against the single OracleDialect instance the dialect guess returns.
      if (dialect == OracleDialect.INSTANCE) {
        return (JdbcConsole)console;
      }
    }
    return null;
  }

  /**
   * Runs one call statement; an SQLException is reported to the engine's output instead of thrown,
   * and the statement is closed in every case.
   */
  private static void executePrepareStatement(@NotNull JdbcEngine engine, @NotNull Connection connection, @NotNull String sql) {
    CallableStatement statement = null;
    try {
      statement = connection.prepareCall(sql);
      statement.execute();
    }
    catch (SQLException e) {
      // statement is still null here if prepareCall itself failed.
      JdbcEngine.handleException(e, statement, engine.getOutputHandler(), engine.getDataSource(), engine.currentTime());
    }
    finally {
      SQLUtil.closeStatementSafe(statement);
    }
  }

  private static class MyJdbcEngineListener implements JdbcEngineListener {
    @Override
    public void beforeExecute(@NotNull JdbcEngine engine, @NotNull String query) {
      Connection connection = engine.getCurrentConnection();
      if (connection == null) {
        return;
      }
      // With the constant, the call text is "{call sys.dbms_output.enable(1048576)}".
      executePrepareStatement(engine, connection, "{call sys.dbms_output.enable(" + BYTES_TO_LOAD + ")}");
    }

    @Override
    public void afterExecute(@NotNull JdbcEngine engine, @NotNull String query) {
      Connection connection = engine.getCurrentConnection();
      if (connection == null) {
        return;
      }
      CallableStatement statement = null;
      try {
        statement = connection.prepareCall("{call sys.dbms_output.get_line(?, ?)}");
        // Parameter 1 receives one line of text and parameter 2 a numeric status.
        statement.registerOutParameter(1, Types.VARCHAR);
        statement.registerOutParameter(2, Types.NUMERIC);
        while (true) {
          // Each execute fetches the next buffered line; null lines are not printed.
          statement.execute();
          String string = statement.getString(1);
          if (string != null) {
            engine.getOutputHandler().print(string);
          }
          // a non-zero status means there are no more buffered lines
          int status = statement.getInt(2);
          if (status != 0) {
            break;
          }
        }
      }
      catch (Exception e) {
        // Any exception, not only SQLException, is reported through the engine's output handler.
        JdbcEngine.handleException(e, statement, engine.getOutputHandler(), engine.getDataSource(), engine.currentTime());
      } finally {
        SQLUtil.closeStatementSafe(statement);
        // Runs whether or not reading failed, so buffering stays enabled only between
        // beforeExecute and afterExecute.
        executePrepareStatement(engine, connection, "{call sys.dbms_output.disable()}");
      }
    }
  }
}
