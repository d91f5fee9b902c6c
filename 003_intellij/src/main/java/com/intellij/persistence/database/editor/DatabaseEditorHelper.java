/*
 * Keeps editors for database element files in step with the database model and the set of open
 * files, and loads element definitions from a live connection. installEditorFactoryListener
 * registers, once per project, a model listener that marks open element files valid or closes
 * them, and an open-file listener that routes each opened file to console setup, header toolbar
 * setup or console reattachment. scheduleReload waits for project initialization and loads the
 * definition through loadDefinition on a pooled thread. It then writes the text into the document
 * on the UI thread, inside an undo-transparent write action, and stops the loading indicator. The
 * busy flag on the virtual file is shared between reload, editor opening and the toolbar actions,
 * so Run and Reload are disabled while a load runs.
 */
package com.intellij.persistence.database.editor;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.EditorHeaderComponent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerAdapter;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.access.ConnectionProvider;
import com.intellij.persistence.database.console.JdbcConsole;
import com.intellij.persistence.database.console.JdbcConsoleProvider;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbModuleElement;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.sql.psi.SqlLanguage;
import com.intellij.ui.components.JBLoadingPanel;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseEditorHelper implements DumbAware {
  /**
   * Marker stored in the project's user data once listeners are registered; only its presence
   * matters, not its value.
   */
  private static final Key<Object> DB_EDITOR_LISTENER_INSTALLED = Key.create("DB_EDITOR_LISTENER_INSTALLED");

  /**
   * Idempotent per project: later calls return at once because the marker is set before anything
   * is registered. Both listeners are bound to the project as their disposable, so they are
   * removed when it is disposed.
   */
  public static void installEditorFactoryListener(@NotNull final Project project) {
    if (project.getUserData(DB_EDITOR_LISTENER_INSTALLED) != null) {
      return;
    }
    project.putUserData(DB_EDITOR_LISTENER_INSTALLED, Boolean.TRUE);

    DbPsiFacade dbPsiFacade = DbPsiFacade.getInstance(project);
    final FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    dbPsiFacade.addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
      @Override
      public void modificationCountChanged(DbPsiFacade source) {
        // On every model modification count change, each open element file re-resolves its
        // element. A file whose element no longer resolves is marked invalid and closed, so no
        // editor keeps showing a dropped table or procedure.
        for (VirtualFile file : fileEditorManager.getOpenFiles()) {
          if (file instanceof DatabaseElementVirtualFileImpl) {
            DatabaseElementVirtualFileImpl dbFile = (DatabaseElementVirtualFileImpl)file;
            boolean valid = dbFile.findElement() != null;
            ((DatabaseElementVirtualFileImpl)file).setValid(valid);
            if (!valid) {
              fileEditorManager.closeFile(file);
            }
          }
        }
      }
    }, project);
    FileEditorManagerAdapter listener = new FileEditorManagerAdapter() {
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        // Console files get a JDBC console, other element files get the header toolbar, and files
        // of the SQL file type may get their previously attached console back; any other file is
        // ignored.
        if (file instanceof DatabaseElementVirtualFileImpl.Console) {
          configureConsole((DatabaseElementVirtualFileImpl.Console)file, source);
        }
        else if (file instanceof DatabaseElementVirtualFileImpl) {
          configureToolbar((DatabaseElementVirtualFileImpl)file, source);
        }
        else if (file.getFileType() == SqlLanguage.INSTANCE.getAssociatedFileType()) {
          restoreAttachedConsole(source, file);
        }
      }
    };
    MessageBusConnection busConnection = project.getMessageBus().connect(project);
    busConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, listener);
    // Files opened before the subscription never fire fileOpened, so they are replayed here to
    // receive the same setup as files opened later.
    for (VirtualFile virtualFile : fileEditorManager.getOpenFiles()) {
      listener.fileOpened(fileEditorManager, virtualFile);
    }
  }

  /**
   * Returns without change when the file has no PSI, already has a console, has no stored data
   * source id, or its data source is missing or cannot be connected to. Otherwise it reuses an
   * active console for that data source or creates and shows a new one, then attaches it to every
   * text editor of the file.
   */
  private static void restoreAttachedConsole(final FileEditorManager fileEditorManager, final VirtualFile file) {
    Project project = fileEditorManager.getProject();
    final PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) return;
    JdbcConsole attachedConsole = JdbcConsoleProvider.getAttachedConsole(psiFile);
    if (attachedConsole != null) {
      return;
    }

    String dataSourceId = JdbcConsoleProvider.getAttachedDataSourceId(file);
    DbDataSourceElement dbDataSourceElement = dataSourceId == null ? null : DbPsiFacade.getInstance(project).findDataSource(dataSourceId);
    if (dbDataSourceElement == null || !DbImplUtil.canConnectTo(dbDataSourceElement)) {
      return;
    }

    JdbcConsole console = null;
    for (JdbcConsole activeJdbcConsole : JdbcConsole.getActiveConsoles(project)) {
      // Data sources are matched by identity of the delegate object, not by id, so the console
      // must wrap the very delegate the model holds.
      if (activeJdbcConsole.getDataSource() == dbDataSourceElement.getDelegate()) {
        console = activeJdbcConsole;
        break;
      }
    }

    if (console == null) {
      console = new JdbcConsole(project, (LocalDataSource)dbDataSourceElement.getDelegate(), null, null);
      console.showConsole(false);
    }

    for (FileEditor fileEditor : fileEditorManager.getAllEditors(file)) {
      if (fileEditor instanceof TextEditor) {
        TextEditor editor = (TextEditor)fileEditor;
        JdbcConsoleProvider.attachConsole(console, editor.getEditor(), psiFile, true);
      }
    }
  }

  /**
   * A console file backed by a local data source gets a new JdbcConsole unless an active console
   * already uses this exact virtual file, which stops a second console from being created when the
   * same file is reopened. A console file whose data source is missing or not local is closed
   * instead.
   */
  private static void configureConsole(DatabaseElementVirtualFileImpl.Console file, FileEditorManager source) {
    DbDataSourceElement dataSource = file.getDataSource();
    Object dbSource = dataSource == null ? null : dataSource.getDelegate();
    LocalDataSource localDataSource = dbSource instanceof LocalDataSource ? (LocalDataSource)dbSource : null;
    if (localDataSource != null) {
      for (JdbcConsole console : JdbcConsole.getActiveConsoles(file.getProject())) {
        if (Comparing.equal(console.getLanguageConsole().getVirtualFile(), file)) {
          return;
        }
      }
      JdbcConsole console = new JdbcConsole(file, "");
      console.showConsole(false);
    }
    else {
      source.closeFile(file);
    }
  }

  /**
   * Installs the header toolbar on each text editor of the file. If a reload is already running,
   * it also starts the loading overlay, so an editor opened mid-load shows progress until
   * setVisualProgress stops it.
   */
  private static void configureToolbar(final DatabaseElementVirtualFileImpl virtualFile, FileEditorManager source) {
    for (FileEditor fileEditor : source.getAllEditors(virtualFile)) {
      if (fileEditor instanceof TextEditor) {
        TextEditor textEditor = (TextEditor)fileEditor;
        Editor editor = textEditor.getEditor();
        configureToolbar(virtualFile, editor);
        JComponent component = fileEditor.getComponent();
        if (component instanceof JBLoadingPanel) {
          if (virtualFile.isBusy()) {
            ((JBLoadingPanel)component).startLoading();
          }
        }
      }
    }
  }

  /**
   * True only for an element file whose table delegate is a DatabaseTableData, is a data table per
   * DbImplUtil and can be connected to. Any other file, or a file without a resolvable table,
   * gives false.
   */
  public static boolean isTableDataAvailable(VirtualFile file) {
    DbTableElement tableElement = file instanceof DatabaseElementVirtualFileImpl ? ((DatabaseElementVirtualFileImpl)file).findTable() : null;
    Object delegate = tableElement == null ? null : tableElement.getDelegate();
    return delegate instanceof DatabaseTableData && DbImplUtil.isDataTable((DatabaseTableInfo)delegate) && DbImplUtil.canConnectTo(tableElement);
  }

  public static boolean isDefinitionAvailable(DatabaseElementVirtualFileImpl virtualFile) {
    return isDefinitionAvailable(virtualFile.findElement());
  }

  /**
   * A null or unconnectable element gives false. A procedure needs dialect support and must not
   * sit inside a module. Modules, views, sequences, synonyms and tables each depend on their own
   * dialect flag. Views are tested before tables, and any other element or table type gives false.
   */
  public static boolean isDefinitionAvailable(DbElement element) {
    if (element == null || !DbImplUtil.canConnectTo(element)) {
      return false;
    }
    DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(element);
    if (element instanceof DbProcedureElement) {
      return dialect.supportsProcedureDefinition() && !(element.getDbParent() instanceof DbModuleElement);
    }
    if (element instanceof DbModuleElement) {
      return dialect.supportsPackageDefinition();
    }
    if (element instanceof DbTableElement) {
      TableType type = ((DbTableElement)element).getTableType();
      if (TableType.isView(type)) {
        return dialect.supportsViewDefinition();
      }
      else if (type == TableType.SEQUENCE) {
        return dialect.supportsSequenceDefinition();
      }
      else if (type == TableType.SYNONYM) {
        return dialect.supportsSynonymDefinition();
      }
      else if (TableType.isTable(type)) {
        return dialect.supportsTableDefinition();
      }
    }
    return false;
  }

  /**
   * Builds the connection provider from the element itself and delegates to the overload below.
   */
  public static StringBuilder loadDefinition(DbElement element, StringBuilder sb) throws Exception {
    ConnectionProvider provider = ConnectionProvider.forElement(element);
    return loadDefinition(provider, element, sb);
  }

  /**
   * When acquire fails, sb comes back unchanged with nothing appended. release runs in the finally
   * block whether acquire succeeded, failed or the load threw.
   */
  public static StringBuilder loadDefinition(ConnectionProvider provider, DbElement element, StringBuilder sb) throws Exception {
    try {
      return provider.acquire() ? loadDefinitionImpl(provider, element, sb) : sb;
    }
    finally {
      provider.release();
    }
  }

  @SuppressWarnings("ConstantConditions")
  private static StringBuilder loadDefinitionImpl(ConnectionProvider provider, DbElement element, StringBuilder sb) throws Exception {
    if (element instanceof DbProcedureElement) {
      DbImplUtil.tryLoadProcedureDefinition(provider, (DbProcedureElement)element, sb);
    }
    else if (element instanceof DbModuleElement) {
      DbImplUtil.tryLoadPackageDefinition(provider, (DbModuleElement)element, sb);
    }
    else if (element instanceof DbTableElement) {
      TableType tableType = ((DbTableElement)element).getTableType();
      if (TableType.isTable(tableType)) {
        DbImplUtil.tryLoadTableDefinition(provider, (DbTableElement)element, sb);
      }
      else if (TableType.isView(tableType)) {
        DbImplUtil.tryLoadViewDefinition(provider, (DbTableElement)element, sb);
      }
      else if (tableType == TableType.SEQUENCE) {
        DbImplUtil.tryLoadSequenceDefinition(provider, (DbTableElement)element, sb);
      }
      else if (tableType == TableType.SYNONYM) {
        DbImplUtil.tryLoadSynonymDefinition(provider, (DbTableElement)element, sb);
      }
    }
    else {
      throw new IllegalArgumentException("unknown element: " + element);
    }
    return sb;
  }

  /**
   * If the data source cannot be connected to, only the placeholder text is written and no load
   * runs. Otherwise the file stays busy until the background load finishes.
   */
  public static void scheduleReload(final DatabaseElementVirtualFileImpl virtualFile) {
    DbDataSourceElement dataSourceElement = virtualFile.findDataSource();
    if (!DbImplUtil.canConnectTo(dataSourceElement)) {
      virtualFile.setContent("-- not available");
      return;
    }
    // Busy is set before scheduling, so toolbar actions are disabled and newly opened editors show
    // loading until the background task clears it.
    virtualFile.setBusy(true);
    final Project project = virtualFile.getProject();

    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        try {
          // Any failure, including the IllegalArgumentException for a null or unsupported element,
          // is turned into SQL comment lines instead of propagating. For example, a trace "a\nb"
          // yields "-- Definition loading failed:\n-- a\n-- b\n".
          loadDefinition(virtualFile.findElement(), sb);
        }
        catch (Exception e) {
          String trace = ExceptionUtil.getUserStackTrace(e, DataSourceUiUtil.LOG);
          sb.append("-- Definition loading failed:\n");
          for (String s : trace.split("\n")) {
            sb.append("-- ").append(s).append("\n");
          }
        }
        // Line separators are converted to \n, because IntelliJ documents reject text containing
        // other separators.
        final String content = StringUtil.convertLineSeparators(sb.toString());
        // Content and the busy flag are updated on the pooled thread. Only the document update and
        // the progress change are queued to the UI thread.
        virtualFile.setContent(content);
        virtualFile.setBusy(false);
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            // The project may have been closed while the load ran, and its services must not be
            // used after disposal.
            if (project.isDisposed()) return;
            final Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
            if (document == null) {
              return;
            }
            final Runnable docUpdateRunnable = new Runnable() {
              @Override
              public void run() {
                document.setText(content);
                // The commit makes the PSI match the new text before it is fetched and
                // reformatted.
                PsiDocumentManager.getInstance(project).commitDocument(document);
                PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
                if (psiFile != null) {
                  // The loaded text is reformatted only when the reformat-on-paste setting is the
                  // block mode.
                  final boolean reformatBlock = CodeInsightSettings.getInstance().REFORMAT_ON_PASTE == CodeInsightSettings.REFORMAT_BLOCK;
                  if (reformatBlock) {
                    CodeStyleManager.getInstance(project).reformat(psiFile);
                  }
                }
              }
            };

            // The file and document are made writable for the update, and the finally block
            // restores the original writability on both, even if the update throws.
            boolean writable = virtualFile.isWritable();
            try {
              virtualFile.setWritableInner(true);
              document.setReadOnly(false);
              // The update is undo-transparent, so the replacement does not become an undo step.
              // The document change itself needs a write action.
              CommandProcessor.getInstance().runUndoTransparentAction(new Runnable() {
                @Override
                public void run() {
                  ApplicationManager.getApplication().runWriteAction(docUpdateRunnable);
                }
              });
            }
            finally {
              virtualFile.setWritableInner(writable);
              document.setReadOnly(!writable);
            }
            setVisualProgress(virtualFile.getProject(), virtualFile, false);
          }
        });
      }
    };
    // Loading starts only after project initialization. The indicator is started on the UI thread,
    // while the load runs on a pooled thread.
    StartupManager.getInstance(virtualFile.getProject()).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            if (project.isDisposed()) return;
            setVisualProgress(project, virtualFile, true);
          }
        });
        ApplicationManager.getApplication().executeOnPooledThread(runnable);
      }
    });
  }

  /**
   * With reload true, starts the loading overlay on each text editor of the file whose component
   * is a JBLoadingPanel; with false, stops it. Other editors are skipped.
   */
  private static void setVisualProgress(Project project, VirtualFile virtualFile, boolean reload) {
    for (FileEditor fileEditor : FileEditorManager.getInstance(project).getAllEditors(virtualFile)) {
      if (fileEditor instanceof TextEditor) {
        JComponent component = fileEditor.getComponent();
        if (component instanceof JBLoadingPanel) {
          JBLoadingPanel panel = (JBLoadingPanel)component;
          if (reload) {
            panel.startLoading();
          }
          else {
            panel.stopLoading();
          }
        }
      }
    }
  }

  /**
   * An editor that already has a permanent header is skipped, so repeated opens do not stack
   * toolbars. Run forwards to the registered Jdbc.RunSqlScript action, and Reload calls
   * scheduleReload; both are disabled while the file is busy.
   */
  private static void configureToolbar(final DatabaseElementVirtualFileImpl virtualFile, Editor editor) {
    if (((EditorEx)editor).getPermanentHeaderComponent() != null) return;

    JPanel header = new EditorHeaderComponent();
    DefaultActionGroup group = new DefaultActionGroup();
    ActionManager actionManager = ActionManager.getInstance();

    final AnAction runActionBase = actionManager.getAction("Jdbc.RunSqlScript");
    AnAction runAction = new AnAction() {
      @Override
      public void update(AnActionEvent e) {
        // The base update runs first and enablement is overridden afterwards, so the busy state
        // always wins over the base action's own decision.
        runActionBase.update(e);
        e.getPresentation().setEnabled(!virtualFile.isBusy());
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        runActionBase.actionPerformed(e);
      }
    };
    // Takes text, icon and shortcuts from the base action, so the wrapper looks and triggers the
    // same way.
    runAction.copyFrom(runActionBase);
    group.add(runAction);

    AnAction reloadAction = new AnAction("Reload", "", PlatformIcons.SYNCHRONIZE_ICON) {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(!virtualFile.isBusy());
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        scheduleReload(virtualFile);
      }
    };
    // Reload reuses the shortcut of the table result reload action.
    reloadAction.copyShortcutFrom(actionManager.getAction("Console.TableResult.Reload"));
    group.add(reloadAction);

    ActionToolbar actionToolbar = actionManager.createActionToolbar("unknown", group, true);
    // The editor content component becomes the action target, so the actions get their data
    // context from this editor.
    actionToolbar.setTargetComponent(editor.getContentComponent());
    JComponent toolbarComponent = actionToolbar.getComponent();
    toolbarComponent.setOpaque(false);
    header.add(toolbarComponent, BorderLayout.EAST);
    ((EditorEx)editor).setPermanentHeaderComponent(header);
    editor.setHeaderComponent(header);
  }

  /**
   * Does nothing when the element is null or its delegate is not a LocalDataSource.
   */
  public static void openConsoleFile(@Nullable DbDataSourceElement dataSourceElement, @Nullable ConsoleRunConfiguration config) {
    Object delegate = dataSourceElement == null ? null : dataSourceElement.getDelegate();
    if (!(delegate instanceof LocalDataSource)) return;
    openConsoleFile(dataSourceElement.getProject(), (LocalDataSource)delegate, config);
  }

  public static void openConsoleFile(Project project, LocalDataSource dataSource, @Nullable ConsoleRunConfiguration configuration) {
    VirtualFile file = getConsoleVirtualFile(project, dataSource, configuration);
    // A null lookup result opens nothing. Otherwise the file is opened with focus.
    if (file != null) {
      FileEditorManager.getInstance(project).openFile(file, true);
    }
  }

  public static VirtualFile getConsoleVirtualFile(Project project, LocalDataSource dataSource, ConsoleRunConfiguration configuration) {
    // The file is looked up by the data source's unique id plus the configuration name, or null
    // when there is no configuration.
    return DatabaseElementVirtualFileImpl.Console.findFile(project, dataSource.getUniqueId(), configuration == null ? null : configuration.getName());
  }
}
