/*
 * Shows the rows of one database table in an editable grid inside a file editor. The constructor
 * resolves the table from the virtual file, builds a JDBC engine for its data source and a result
 * panel over that engine, and wires the engine's output (tabular data, loading count, status text,
 * errors) into the panel, the status bar and error notifications. It then starts loading the first
 * page and keeps that load's callback. Navigation requests wait on the callback before the
 * descriptor works on the panel. The disposed flag stops queued loading-indicator updates from
 * touching the panel after dispose.
 */
package com.intellij.persistence.database.editor;

import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.ide.DataManager;
import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.DocumentReferenceProvider;
import com.intellij.openapi.fileEditor.NavigatableFileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarInfo;
import com.intellij.persistence.database.DatabaseNotifications;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.TableTabularDataHandler;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.pom.Navigatable;
import com.intellij.util.ExceptionUtil;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseTableFileEditor extends TableEditorBase implements NavigatableFileEditor, TypeSafeDataProvider,
                                                                        DocumentReferenceProvider {
  private final VirtualFile myFile;
  private final EditorTableResultPanel myResultPanel;
  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  /**
   * Callback of the first page load; navigateTo chains on it so a descriptor never works on an
   * empty panel.
   */
  private final ActionCallback myInitialLoadCallback;
  /**
   * Set only by dispose and read inside invokeLater runnables, which may run after the editor is
   * gone.
   */
  private boolean myDisposed;

  public DatabaseTableFileEditor(final Project project, final VirtualFile file) {
    super(project);
    myFile = file;
    DbTableElement tableElement = getTableElement();
    final DatabaseTableData table = tableElement != null && tableElement.getDelegate() instanceof DatabaseTableData
                                    ? (DatabaseTableData)tableElement.getDelegate()
                                    : null;
    // Assertions may be disabled, in which case a missing table instead fails with a
    // NullPointerException on the next line.
    assert table != null;
    LocalDataSource dataSource = (LocalDataSource)table.getDataSource();
    JdbcEngine engine = new JdbcEngine(project, dataSource, null);
    myResultPanel = new EditorTableResultPanel(engine) {
      @Override
      public boolean isEditable() {
        // Editing needs both the panel's own permission and a writable backing file, so a
        // read-only file gives a read-only grid.
        return super.isEditable() && myFile.isWritable();
      }
    };
    // Both are disposed together with this editor.
    Disposer.register(this, engine);
    Disposer.register(this, myResultPanel);

    engine.setOutputHandler(new OutputHandler.Ex() {
      @Override
      @NotNull
      public TabularDataHandler getTabularDataHandler() {
        // Rows are handed over through the panel's EDT-safe wrapper rather than to the panel
        // itself.
        return myResultPanel.getEDTSafeWrapper();
      }

      @Override
      public void forceSelect() {
      }

      @Override
      public void scrollToEnd() {
      }

      @Override
      public void updatePendingRequests(final int count) {
        // The update runs later on the UI thread: a count above zero, such as 2, shows the loading
        // indicator, and zero hides it.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            // The editor can be disposed between scheduling and running, so the panel is left
            // alone then.
            if (myDisposed) return;
            if (count > 0) {
              myResultPanel.startLoading();
            }
            else {
              myResultPanel.stopLoading();
            }
          }
        });
      }

      @Override
      public void print(final String message) {
        // Messages containing "retrieved starting" are dropped; any other message replaces the
        // status bar text.
        if (message.contains("retrieved starting")) return;
        ((StatusBarInfo)getProject().getMessageBus().syncPublisher(StatusBar.Info.TOPIC)).setInfo(message);
      }

      @Override
      public void error(String message, @Nullable final Throwable th) {
        // A null message or throwable adds empty text, so a throwable alone yields just its user
        // stack trace.
        String content = (message == null ? "" : message) +
                         (th == null ? "" : ExceptionUtil.getUserStackTrace(th, AbstractQueryLanguageConsole.LOG));
        // Blank content raises no notification at all.
        if (StringUtil.isEmptyOrSpaces(content)) {
          return;
        }

        DatabaseNotifications.TABLE_EDITOR_GROUP.createNotification(content, NotificationType.ERROR).setImportant(true).notify(
          getProject());
      }
    });
    // Starts loading at row 1, the first page.
    myInitialLoadCallback = myResultPanel.loadTableData(table, 1);
    // Makes calcData below reachable through the root panel's data context.
    DataManager.registerDataProvider(myRootPanel, new TypeSafeDataProviderAdapter(this));
    initComponents();
    FeatureUsageTracker.getInstance().triggerFeatureUsed("db.table.editor");
  }

  @Override
  public EditorTableResultPanel getResultPanel() {
    return myResultPanel;
  }

  @Nullable
  public DbTableElement getTableElement() {
    // Any file that is not a DatabaseElementVirtualFileImpl yields null.
    return myFile instanceof DatabaseElementVirtualFileImpl ? ((DatabaseElementVirtualFileImpl)myFile).findTable() : null;
  }

  private void initComponents() {
    // The header is built into the root panel before the grid is placed in the center.
    TableTabularDataHandler.buildTableResultHeaderComponent(myRootPanel, myResultPanel, true);
    TableTabularDataHandler.installPopupHandler(myResultPanel);
    myRootPanel.add(myResultPanel, BorderLayout.CENTER);
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return myRootPanel;
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }

  @Override
  public void calcData(final DataKey key, final DataSink sink) {
    // Only the help id is supplied; every other key is left unanswered.
    if (PlatformDataKeys.HELP_ID.equals(key)) {
      sink.put(PlatformDataKeys.HELP_ID, "reference.table.editor");
    }
  }

  @Override
  public Collection<DocumentReference> getDocumentReferences() {
    // Undo is tied to this single table file.
    return Collections.singletonList(DocumentReferenceManager.getInstance().create(myFile));
  }

  @Override
  public boolean canNavigateTo(@NotNull final Navigatable navigatable) {
    return navigatable instanceof OpenTableFileDescriptor;
  }

  @Override
  public void navigateTo(@NotNull final Navigatable navigatable) {
    if (!(navigatable instanceof OpenTableFileDescriptor)) return;
    // The descriptor runs only once the initial load is done, so its sorting and selection apply
    // to loaded rows.
    myInitialLoadCallback.doWhenDone(new Runnable() {
      @Override
      public void run() {
        ((OpenTableFileDescriptor)navigatable).navigateTo(myResultPanel);
      }
    });
  }
}
