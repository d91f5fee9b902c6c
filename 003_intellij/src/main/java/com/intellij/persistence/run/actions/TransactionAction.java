/*
 * Adds commit, rollback and autocommit actions that work on the JDBC engine behind either a table
 * result panel or a query console in the event's data context. The base class looks up the engine
 * in both update and actionPerformed, hides the action when there is none, and otherwise hands the
 * engine to the subclass hooks. Commit and Rollback are enabled only while autocommit is off.
 * Autocommit is a checkbox that does not extend the base class, but it reuses the same private
 * static lookup.
 */
package com.intellij.persistence.run.actions;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ex.CheckboxAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ObjectUtils;

import icons.DatabaseIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TransactionAction
  extends DumbAwareAction
{
  public void update( final AnActionEvent e )
  {
    final JdbcEngine engine = getEngine( e );

    if ( engine != null )
    {
      update( engine, e );
    }
    else
    {
      e.getPresentation().setEnabledAndVisible( false );
    }
  }

  public void actionPerformed( final AnActionEvent e )
  {
    final JdbcEngine engine = getEngine( e );

    if ( engine == null )
    {
      return;
    }

    actionPerformed( engine, e );
  }

  protected abstract void actionPerformed( @NotNull JdbcEngine engine, AnActionEvent e );

  protected abstract void update( @NotNull JdbcEngine engine, AnActionEvent e );

  @Nullable
  private static JdbcEngine getEngine( final AnActionEvent e )
  {
    // A result panel in the context takes priority, and the console is then never consulted; a
    // read-only panel yields null even if a console is present.
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData( e.getDataContext() );

    final TabularDataAccessor engine;
    if ( resultPanel == null )
    {
      final AbstractQueryLanguageConsole console = AbstractQueryLanguageConsole.getConsole( e );
      engine = console == null ? null : console.getEngine();
    }
    else
    {
      engine = resultPanel.isEditable() ? resultPanel.getDataLoader() : null;
    }

    // Data accessors that are not JdbcEngine map to null, so every action here is hidden for them.
    return (engine instanceof JdbcEngine) ? (JdbcEngine)engine : null;
  }

  public static class Commit
    extends TransactionAction
  {
    protected void update( @NotNull final JdbcEngine engine, final AnActionEvent e )
    {
      final boolean autocommit = engine.getAutocommit();

      // Under autocommit each statement already commits on its own, so there is nothing to commit;
      // the button stays visible but disabled.
      e.getPresentation().setEnabled( !autocommit );
      e.getPresentation().setVisible( true );
      e.getPresentation().setIcon( DatabaseIcons.Commit );
    }

    protected void actionPerformed( @NotNull final JdbcEngine engine, final AnActionEvent e )
    {
      // true commits the open transaction; Rollback passes false.
      engine.completeTransaction( true );
    }
  }

  public static class Rollback
    extends TransactionAction
  {
    protected void update( @NotNull final JdbcEngine engine, final AnActionEvent e )
    {
      final boolean autocommit = engine.getAutocommit();

      e.getPresentation().setEnabled( !autocommit );
      e.getPresentation().setVisible( true );
      e.getPresentation().setIcon( DatabaseIcons.Rollback );
    }

    protected void actionPerformed( @NotNull final JdbcEngine engine, final AnActionEvent e )
    {
      // The panel is fetched before rolling back so its data can be reloaded afterwards.
      final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData( e.getDataContext() );

      engine.completeTransaction( false );

      if ( resultPanel != null )
      {
        // Reloads the current page from its start offset, so rolled-back edits disappear from the
        // view.
        resultPanel.reload( resultPanel.getPageStart(), true );
      }
    }
  }

  public static class Autocommit
    extends CheckboxAction
    implements DumbAware
  {
    public void update( final AnActionEvent e )
    {
      final JdbcEngine engine = getEngine( e );
      if ( engine == null )
      {
        e.getPresentation().setEnabledAndVisible( false );
      }
      else
      {
        e.getPresentation().setEnabledAndVisible( true );
        // Only when an engine exists does the checkbox base update run, which syncs the check mark
        // with isSelected.
        super.update( e );
      }
    }

    public boolean isSelected( final AnActionEvent e )
    {
      final JdbcEngine engine = getEngine( e );

      if ( engine == null )
      {
        return false;
      }

      return engine.getAutocommit();
    }

    public void setSelected( final AnActionEvent e, final boolean state )
    {
      final JdbcEngine engine = getEngine( e );

      if ( engine == null )
      {
        return;
      }

      engine.setAutocommit( state );
      // Pending work is committed right after the mode switch, whichever way it goes.
      engine.completeTransaction( true );

      // The stored data-source setting is changed and saved only when it differs; for example,
      // turning autocommit off on a source already stored with it off skips the save. A project
      // must be present here.
      if ( engine.getDataSource().isAutoCommit() != state )
      {
        engine.getDataSource().setAutoCommit( state );
        DataSourceManager.getInstance( ObjectUtils.assertNotNull( e.getProject() ) ).updateDataSource( engine.getDataSource() );
      }
    }
  }
}
