/*
 * Captures Oracle DBMS_OUTPUT text from an SQL console as a toggle action. Turning the toggle on
 * attaches a listener to the console's JDBC engine, and stores that listener in the console
 * content's user data under DBMS_LISTENER. That stored value is the toggle's only state, and
 * isSelected reads it back. Before each query the listener enables the server output buffer. After
 * the query it drains every buffered line into the engine's output handler, then disables the
 * buffer.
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
  private static final Key<MyJdbcEngineListener> DBMS_LISTENER = Key.create("DBMS_LISTENER");
  /**
   * Buffer size passed to dbms_output.enable, 1024*1024 = 1048576 bytes.
   */
  private static final int BYTES_TO_LOAD = 1024*1024;

  public OracleProcessDbmsOutputAction() {
    getTemplatePresentation().setIcon(AllIcons.Toolwindows.ToolWindowMessages);
  }

  @Override
  public void update(AnActionEvent e) {
    AbstractQueryLanguageConsole console  = getOracleConsole(e);
    // Hides the action outright for consoles that are not Oracle JDBC consoles.
    e.getPresentation().setEnabledAndVisible(console != null);
    if (console != null) {
      // The base update fills the toggle's selected state from isSelected, so it only runs once a
      // console is known to exist.
      super.update(e);
    }
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    AbstractQueryLanguageConsole console  = getOracleConsole(e);
    Content content = console == null ? null : console.getContent();
    return content != null && content.getUserData(DBMS_LISTENER) != null;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    AbstractQueryLanguageConsole console = getOracleConsole(e);
    Content content = console == null ? null : console.getContent();
    if (content != null) {
      // The cast holds because getOracleConsole returns only JdbcConsole instances.
      JdbcEngine engine = ((JdbcConsole)console).getEngine();
      if (state) {
        MyJdbcEngineListener listener = new MyJdbcEngineListener();
        engine.addJdbcEngineListener(listener);
        // Keeping the exact instance lets the off branch remove the same object it registered with
        // the engine.
        content.putUserData(DBMS_LISTENER, listener);
      }
      else {
        MyJdbcEngineListener listener = content.getUserData(DBMS_LISTENER);
        if (listener != null) {
          engine.removeJdbcEngineListener(listener);
          content.putUserData(DBMS_LISTENER, null);
        }
      }
    }
  }

  /**
   * Yields the event's console only when it is a JdbcConsole whose data source's guessed dialect
   * is the Oracle singleton, and null otherwise.
   */
  private static @Nullable JdbcConsole getOracleConsole(AnActionEvent e) {
    AbstractQueryLanguageConsole console = AbstractQueryLanguageConsole.getConsole(e);
    if (console instanceof JdbcConsole) {
      LocalDataSource dataSource = ((JdbcConsole)console).getEngine().getDataSource();
      DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(dataSource);
      if (dialect == OracleDialect.INSTANCE) {
        return (JdbcConsole)console;
      }
    }
    return null;
  }
                                                                     
  /**
   * Runs a call that returns no result. An SQLException goes to the engine's output handler
   * instead of propagating, and the statement is closed in every case.
   */
  private static void executePrepareStatement(@NotNull JdbcEngine engine, @NotNull Connection connection, @NotNull String sql) {
    CallableStatement statement = null;
    try {
      statement = connection.prepareCall(sql);
      statement.execute();
    } catch (SQLException e) {
      JdbcEngine.handleException(e, statement, engine.getOutputHandler(), engine.getDataSource());
    }
    finally {
      SQLUtil.closeStatementSafe(statement);
    }
  }

  private static class MyJdbcEngineListener implements JdbcEngineListener {
    @Override
    public void beforeExecute(@NotNull JdbcEngine engine, @NotNull String query) {
      Connection connection = engine.getCurrentConnection();
      // Without an open connection there is no session to enable output on, so the query runs
      // without capture.
      if (connection == null) return;

      executePrepareStatement(engine, connection, "{call sys.dbms_output.enable(" + BYTES_TO_LOAD + ")}");
    }

    @Override
    public void afterExecute(@NotNull JdbcEngine engine, @NotNull String query) {
      Connection connection = engine.getCurrentConnection();
      if (connection == null) return;

      CallableStatement statement = null;
      try {
        statement = connection.prepareCall("{call sys.dbms_output.get_line(?, ?)}");
        // Parameter 1 receives the line text and parameter 2 the status.
        statement.registerOutParameter(1, Types.VARCHAR);
        statement.registerOutParameter(2, Types.NUMERIC);

        // get_line reports status 0 while lines remain in the buffer
        do {
          statement.execute();
          String str = statement.getString(1);
          // A null line is skipped instead of printed.
          if (str != null) {
            engine.getOutputHandler().print(str);
          }
          int status = statement.getInt(2);
          // A nonzero status means the buffer is empty. For example, two buffered lines make the
          // loop execute three times, and the third call ends it.
          if (status != 0) break;
        }
        while (true);
      }
      catch (Exception e) {
        JdbcEngine.handleException(e, statement, engine.getOutputHandler(), engine.getDataSource());
      }
      finally {
        SQLUtil.closeStatementSafe(statement);
        // Disabling in finally turns output off even when reading failed, which balances the
        // enable issued in beforeExecute.
        executePrepareStatement(engine, connection, "{call sys.dbms_output.disable()}");
      }
    }
  }
}
