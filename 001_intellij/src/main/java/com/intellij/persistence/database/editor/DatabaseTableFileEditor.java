/*
 * Provides a file editor that shows the rows of a database table in a result panel backed by a
 * JDBC engine over the table's data source. The constructor resolves the table from the virtual
 * file and creates the engine and panel, both disposed with the editor. It installs an output
 * handler that routes loading state, status text and notifications, then starts loading page 1.
 * The first load's callback is kept so navigation requests wait for the data. myDisposed stops
 * queued UI updates once the editor is gone.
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

public class DatabaseTableFileEditor extends TableEditorBase implements NavigatableFileEditor, TypeSafeDataProvider, DocumentReferenceProvider {
  private final VirtualFile myFile;
  private final EditorTableResultPanel myResultPanel;
  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  /**
   * Completes when the first page has loaded; navigateTo defers its work on it.
   */
  private final ActionCallback myInitialLoadCallback;
  /**
   * Set only by dispose. Loading-state updates queued to the event thread check it before touching
   * the panel.
   */
  private boolean myDisposed;

  public DatabaseTableFileEditor(final Project project, final VirtualFile file) {
    super(project);
    myFile = file;
    final DbTableElement tableElement = getTableElement();
    final DatabaseTableData table = tableElement != null && tableElement.getDelegate() instanceof DatabaseTableData
                                    ? (DatabaseTableData)tableElement.getDelegate()
                                    : null;
    // The file must resolve to a table whose delegate is a DatabaseTableData; the data source cast
    // below also assumes a LocalDataSource.
    assert table != null;

    final LocalDataSource dataSource = (LocalDataSource)table.getDataSource();
    final JdbcEngine engine = new JdbcEngine(project, dataSource, null);

    myResultPanel = new EditorTableResultPanel(engine) {
      @Override
      public boolean isEditable() {
        // Editing is allowed only when the base panel permits it and the file is writable.
        return super.isEditable() && myFile.isWritable();
      }
    };
    // Both the engine and the panel are disposed together with this editor.
    Disposer.register(this, engine);
    Disposer.register(this, myResultPanel);
    
    engine.setOutputHandler(new OutputHandler.EmptyOutputHandlerEx() {
      @NotNull
      @Override
      public TabularDataHandler getTabularDataHandler() {
        // Tabular results go through the panel's EDT-safe wrapper rather than the panel itself.
        final TabularDataHandler edtSafeWrapper = myResultPanel.getEDTSafeWrapper();
        assert edtSafeWrapper != null;
        return edtSafeWrapper;
      }

      @Override
      public void updatePendingRequests(final int count) {
        // The count is handled on the event thread. A positive count shows the loading indicator,
        // and zero or less hides it.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            if (myDisposed) {
              return;
            }
            if (count > 0) {
              myResultPanel.startLoading();
            } else {
              myResultPanel.stopLoading();
            }
          }
        });
      }

      @Override
      public void print(String message) {
        // Any message containing "retrieved starting" is dropped; every other message goes to the
        // status bar.
        if (message.contains("retrieved starting")) {
          return; // skip row retrieval progress messages
        }
        getProject().getMessageBus().syncPublisher(StatusBar.Info.TOPIC).setInfo(message);
      }

      @Override
      public void notifyStatement(@NotNull final String statement) {
        // Each executed statement is shown as an information notification.
        DatabaseNotifications.TABLE_EDITOR_GROUP.createNotification(statement, NotificationType.INFORMATION).notify(DatabaseTableFileEditor.this.getProject());
      }

      @Override
      public void error(String message, @Nullable Throwable throwable) {
        // Joins the message with the throwable's user stack trace, treating null parts as empty. A
        // blank result is ignored; otherwise it becomes an important error notification.
        String errorMsg = (message == null ? "" : message) +
                          (throwable == null ? "" : ExceptionUtil.getUserStackTrace(throwable, AbstractQueryLanguageConsole.LOG));
        if (StringUtil.isEmptyOrSpaces(errorMsg)) {
          return;
        }
        DatabaseNotifications.TABLE_EDITOR_GROUP.createNotification(errorMsg, NotificationType.ERROR).setImportant(true).notify(DatabaseTableFileEditor.this.getProject());
      }
    });

    // Loading starts at page 1.
    myInitialLoadCallback = myResultPanel.loadTableData(table, 1);
    // The data provider is registered on the root panel so that lookups from this editor reach
    // calcData.
    DataManager.registerDataProvider(myRootPanel, new TypeSafeDataProviderAdapter(this));
    initComponents();
    FeatureUsageTracker.getInstance().triggerFeatureUsed("db.table.editor");
  }

  @Override
  public EditorTableResultPanel getResultPanel() {
    return myResultPanel;
  }

  /**
   * Returns null when the file is not a database element file or has no table.
   */
  public DbTableElement getTableElement() {
    return myFile instanceof DatabaseElementVirtualFileImpl ? ((DatabaseElementVirtualFileImpl)myFile).findTable() : null;
  }

  private void initComponents() {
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

  public void calcData(final DataKey key, final DataSink sink) {
    // Only the help id is supplied; other keys are left unset.
    if (PlatformDataKeys.HELP_ID.equals(key)) {
      sink.put(PlatformDataKeys.HELP_ID, "reference.table.editor");
    }
  }

  public Collection<DocumentReference> getDocumentReferences() {
    // A single reference to this file ties undo to it.
    return Collections.singletonList(DocumentReferenceManager.getInstance().create(myFile));
  }

  public boolean canNavigateTo(@NotNull final Navigatable navigatable) {
    return navigatable instanceof OpenTableFileDescriptor;
  }

  /**
   * Navigation is deferred until the initial load's callback is done, so the descriptor acts on
   * loaded rows.
   */
  public void navigateTo(@NotNull final Navigatable navigatable) {
    if (!(navigatable instanceof OpenTableFileDescriptor)) return;

    myInitialLoadCallback.doWhenDone(new Runnable() {
      @Override
      public void run() {
        ((OpenTableFileDescriptor)navigatable).navigateTo(myResultPanel);
      }
    });
  }
}
