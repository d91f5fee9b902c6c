/*
 * Connects an SQL language console to a JDBC engine and runs what the user selects in it. The
 * constructor wires history, output handling, editor listeners and schema tracking, and adds the
 * console to a per-project list kept in project user data; dispose removes it from that list. To
 * run SQL, the selection is widened to whole statements and a sub-model of the script is built.
 * That model goes into a JdbcExecuteRequest, which the engine runs. The request's callbacks post
 * the echoed query, the result statistics and history entries back to the event thread.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.console.ConsoleHistoryController;
import com.intellij.execution.console.LanguageConsoleImpl;
import com.intellij.execution.process.ConsoleHistoryModel;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.icons.AllIcons;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.Toggleable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.impl.EditorHeaderComponent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerAdapter;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DbVendorUtil;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.database.view.DatabaseColorManager;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.ConsoleExecuteRequest;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.persistence.run.DelegatingScriptModel;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.QueryExecuteRequest;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.persistence.run.TableTabularDataHandler;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBLoadingPanel;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManagerAdapter;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.util.ObjectUtils;

import icons.DatabaseIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.persistence.DatabaseMessages.message;

/**
 * Its lifetime is managed through Disposer: the engine, the message-bus connection and the
 * listeners are registered with this console, so disposing it releases them.
 */
public class JdbcConsole extends AbstractQueryLanguageConsole<JdbcEngine> {

  /**
   * Returned by getToolWindowId and used by isAddedToToolwindow to tell whether the console is
   * shown in the tool window or only as a file editor.
   */
  public static final String CONSOLE_TOOLWINDOW_ID = "Database Console";
  /**
   * Created in initActions, so this field and the other action fields stay null until the
   * constructor reaches that call; buildConsoleUi and buildConsoleHeaderComponent add them to
   * toolbars.
   */
  private AnAction myRunAction;
  private AnAction myCloseAction;
  private AnAction myTerminateAction;
  private final TableTabularDataHandler myTabularDataHandler;
  private final ConsoleHistoryController myHistoryController;
  private AnAction myToggleAction;
  /**
   * Written by the engine listener after each execution and read by getCurrentSchema; volatile so
   * a value written on one thread is seen by readers on another.
   */
  private volatile String myCurrentSchema;

  /**
   * Looks up the console virtual file by the data source's unique id and the configuration name,
   * if any; assertNotNull fails when no such file is found.
   */
  public JdbcConsole(@NotNull Project project,
                     @NotNull LocalDataSource dataSource,
                     @Nullable ConsoleRunConfiguration configuration,
                     String query) {
    this(project,
         ObjectUtils.assertNotNull(DatabaseElementVirtualFileImpl.Console.findFile(project, dataSource.getUniqueId(), configuration == null ? null : configuration.getName())),
         dataSource,
         configuration,
         query);
  }

  public JdbcConsole(@NotNull DatabaseElementVirtualFileImpl.Console file, String query) {
    // Takes the data source from the console file and casts its delegate to LocalDataSource;
    // assertNotNull fails when the file has no data source.
    this(file.getProject(), file, (LocalDataSource)ObjectUtils.assertNotNull(file.getDataSource()).getDelegate(), file.getConfiguration(), query);
  }

  private JdbcConsole(@NotNull Project project,
                      @NotNull DatabaseElementVirtualFileImpl.Console file,
                      @NotNull LocalDataSource dataSource,
                      @Nullable ConsoleRunConfiguration configuration,
                      final String query) {
    super(new LanguageConsoleImpl(project, file.getPresentableName(), file, true), new JdbcEngine(project, dataSource, configuration));
    getLanguageConsole().setPrompt("sql> ");
    // History is keyed by "db" plus the data source's unique id, so each data source has its own
    // history.
    myHistoryController = new ConsoleHistoryController("db", getEngine().getDataSource().getUniqueId(), getLanguageConsole(), new ConsoleHistoryModel()) {
      // Recalled history text replaces the current selection or, when nothing is selected, the
      // statement at the caret, and is then selected. For example, with a statement at 10..25 and
      // a recalled text of length 8, offsets 10..25 are replaced and 10..18 become the selection.
      // The start offset is returned.
      @Override
      protected int insertTextMultiline(String text, Editor editor, Document document) {
        TextRange range = getCurrentOrStatementSelection(JdbcConsole.this);
        document.replaceString(range.getStartOffset(), range.getEndOffset(), text);
        editor.getSelectionModel().setSelection(range.getStartOffset(), range.getStartOffset() + text.length());
        return range.getStartOffset();
      }
    };
    myTabularDataHandler = new ConsoleDataHandler(getProject(), getEngine());
    // Whenever the pending request count changes, the file's editor tab presentation is refreshed
    // as well.
    getEngine().setOutputHandler(new MyOutputHandler() {
      protected void updatePendingRequestsEDT(int count) {
        super.updatePendingRequestsEDT(count);
        FileEditorManagerEx.getInstanceEx(getProject()).updateFilePresentation(getLanguageConsole().getVirtualFile());
      }
    });
    // Passing this as the parent disposable removes the listener when the console is disposed.
    getEngine().getDriverManager().addModificationTrackerListener(new ModificationTrackerListener<JdbcDriverManager>() {
      public void modificationCountChanged(JdbcDriverManager source) {
        FileEditorManagerEx.getInstanceEx(getProject()).updateFilePresentation(getLanguageConsole().getVirtualFile());
      }
    }, this);
    FeatureUsageTracker.getInstance().triggerFeatureUsed("db.console");
    // Registration here is undone in dispose; getActiveConsoles also installs the project-wide
    // data source listener on its first call.
    getActiveConsoles(getProject()).add(this);
    Disposer.register(this, getEngine());

    // Stored history is loaded only when the model is still empty, so entries already present are
    // not duplicated.
    myHistoryController.setMultiline(true).install();
    if (myHistoryController.getModel().getHistory().isEmpty()) {
      myHistoryController.loadHistory(getEngine().getDataSource().getUrl());
    }

    // The initial query is placed only into an empty editor, so text already in a reopened console
    // is kept.
    if (StringUtil.isNotEmpty(query) && StringUtil.isEmpty(getLanguageConsole().getEditorDocument().getText())) {
      getLanguageConsole().setInputText(query);
    }

    initScriptModel(createScriptModel(getLanguageConsole().getFile()));
    initActions();

    // When this console's file opens in an editor, each text editor gets the toolbar header; other
    // files are ignored.
    FileEditorManagerListener
      fileEditorListener = new FileEditorManagerAdapter() {
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        if (!Comparing.equal(file, getLanguageConsole().getVirtualFile())) return;
        for (FileEditor fileEditor : source.getAllEditors(file)) {
          if (fileEditor instanceof TextEditor) {
            buildConsoleHeaderComponent(((TextEditor)fileEditor).getEditor());
          }
        }
      }

      // The console is disposed only when its file is truly closed: not closed in order to reopen,
      // no editor left on it, and not hosted in the tool window. Disposal is deferred with
      // invokeLater, so it runs after the listener callback returns.
      public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        if (!Comparing.equal(file, getLanguageConsole().getVirtualFile())) return;
        if (Boolean.TRUE.equals(file.getUserData(FileEditorManagerImpl.CLOSING_TO_REOPEN))) return;
        if (source.getAllEditors(file).length > 0) return;
        if (isAddedToToolwindow()) return;
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            Disposer.dispose(JdbcConsole.this);
          }
        });
      }
    };
    // connect(this) ties the subscription to the console, so it ends when the console is disposed.
    getProject().getMessageBus().connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, fileEditorListener);
    // If the file was already open, no fileOpened event will come, so the handler is called
    // directly to build the header.
    if (FileEditorManager.getInstance(getProject()).isFileOpen(getLanguageConsole().getVirtualFile())) {
      fileEditorListener.fileOpened(FileEditorManager.getInstance(getProject()), getLanguageConsole().getVirtualFile());
    }

    getEngine().addJdbcEngineListener(new JdbcEngineListener() {
      public void beforeExecute(@NotNull JdbcEngine engine, @NotNull String query) {

      }

      public void afterExecute(@NotNull JdbcEngine engine, @NotNull String query) {
        // Once a schema is known, statements starting with "select" do not trigger a reload. Any
        // other statement reloads the schema from the current connection, or sets it to null when
        // there is no connection.
        if (myCurrentSchema != null && StringUtil.startsWithIgnoreCase(query, "select")) return;
        try {
          Connection connection = engine.getCurrentConnection();
          myCurrentSchema = connection == null ? null :
                            engine.detectDatabaseDialect().tryToLoadCurrentSchemaName(connection);
        }
        catch (SQLException ignored) {
        }
      }
    });
  }



  /**
   * True only while the engine's current request was created by this console's executeQueries.
   */
  @Override
  protected boolean isConsoleActive() {
    return getEngine().getCurrentRequest() instanceof JdbcExecuteRequest;
  }

  @Override
  public ActionCallback showConsole(boolean focused) {
    // An unfocused show only makes sure the content exists and reports done at once, without going
    // through the superclass.
    if (!focused) {
      ensureContentInitialized(false);
      return new ActionCallback.Done();
    }
    return super.showConsole(true);
  }

  private boolean isAddedToToolwindow() {
    return getActiveConsoles(getProject(), getToolWindowId()).contains(this);
  }

  public LocalDataSource getDataSource() {
    return getEngine().getDataSource();
  }

  /**
   * Yields null while the engine is not started, so a schema cached from an earlier session is not
   * reported.
   */
  public String getCurrentSchema() {
    return getEngine().isStarted() ? myCurrentSchema : null;
  }

  @NotNull
  protected PlaceInGrid getResultPlaceInGrid() {
    return PlaceInGrid.center;
  }

  /**
   * Creates the list lazily on first use and, at the same time, registers one DbPsiFacade listener
   * whose lifetime is tied to the project. On each change it closes consoles whose data source can
   * no longer be found and retitles the rest. It then publishes one name-property event per
   * remaining console to VFS_CHANGES, so tabs showing these files refresh.
   */
  public static List<JdbcConsole> getActiveConsoles(Project project) {
    List<JdbcConsole> data = project.getUserData(DATABASE_CONSOLE_LIST);
    if (data == null) {
      project.putUserData(DATABASE_CONSOLE_LIST, data = new ArrayList<JdbcConsole>());
      DbPsiFacade.getInstance(project).addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
        public void modificationCountChanged(DbPsiFacade source) {
          List<VFilePropertyChangeEvent> events = new ArrayList<VFilePropertyChangeEvent>();
          // The loop iterates over a copy, so closing a console during it cannot disturb the
          // iteration.
          for (JdbcConsole console : new ArrayList<JdbcConsole>(getActiveConsoles(source.getProject()))) {
            if (source.findDataSource(console.getDataSource().getUniqueId()) == null) {
              console.closeConsole();
              continue;
            }
            console.updateTitle();
            VirtualFile file = console.getLanguageConsole().getVirtualFile();
            String name = file.getName();
            // Old and new names are the same; the event only prompts listeners to redraw the
            // file's presentation.
            events.add(new VFilePropertyChangeEvent(this, file, VirtualFile.PROP_NAME, name, name, false));
          }
          ApplicationManager.getApplication().getMessageBus().
            syncPublisher(VirtualFileManager.VFS_CHANGES).after(events);
        }
      }, project);
    }
    return data;
  }

  /**
   * Holds the per-project console list in project user data.
   */
  static private Key<List<JdbcConsole>> DATABASE_CONSOLE_LIST = Key.create("DATABASE_CONSOLE_LIST");

  public TableTabularDataHandler getTabularDataHandler() {
    return myTabularDataHandler;
  }

  public String getToolWindowId() {
    return CONSOLE_TOOLWINDOW_ID;
  }

  public Icon getToolWindowIcon() {
    return DatabaseIcons.ToolWindowConsole;
  }

  public void calcData(DataKey key, DataSink sink) {
    if (PlatformDataKeys.HELP_ID.equals(key)) {
      sink.put(PlatformDataKeys.HELP_ID, "reference.runToolWindow.jdbcTab");
    }
    else {
      super.calcData(key, sink);
    }
  }

  /**
   * Requires initActions to have run, since the run, toggle, terminate and close actions are added
   * here. Resets the output tab counter, wraps the console component in a loading panel and builds
   * the left toolbar. Then it adds the non-closeable "Input" content at the center of the grid.
   */
  protected void buildConsoleUi(boolean focused) {
    getTabularDataHandler().resetOutputTabCounter();
    getUi().getDefaults().initTabDefaults(0, message("jdbc.console.tab.title"), null);
    getUi().getOptions().setMoveToGridActionEnabled(false).setMinimizeActionEnabled(false);

    JBLoadingPanel loadingPanel = new JBLoadingPanel(new BorderLayout(), this);
    loadingPanel.setLoadingText("");
    loadingPanel.add(getConsoleView().getComponent(), BorderLayout.CENTER);

    final String title = message("jdbc.console.tab.title.console");
    final Content output = getUi().createContent("Input", loadingPanel, title, AllIcons.Debugger.Console,
                                                 getConsoleView().getPreferredFocusableComponent());
    ActionManager actionManager = ActionManager.getInstance();
    DefaultActionGroup consoleActions = new DefaultActionGroup();
    consoleActions.add(myRunAction);
    consoleActions.addSeparator();
    consoleActions.add(myHistoryController.getBrowseHistory());
    consoleActions.add(actionManager.getAction("Database.Settings"));
    // The dialect-specific group may not be registered, so it is added only when found.
    AnAction specificActionGroup = actionManager.getAction("Console.Dialect.SpecificGroup");
    if (specificActionGroup != null){
      consoleActions.add(specificActionGroup);
    }
    consoleActions.addSeparator();
    consoleActions.add(myToggleAction);
    consoleActions.add(getUi().getOptions().getLayoutActions());
    consoleActions.addSeparator();
    consoleActions.add(myTerminateAction);
    consoleActions.add(myCloseAction);
    getUi().getOptions().setLeftToolbar(consoleActions, ActionPlaces.UNKNOWN);
    getLanguageConsole().setConsoleEditorEnabled(false);

    // A focused show also opens the console file in an editor and focuses it.
    if (focused) {
      FileEditorManager.getInstance(getProject()).openFile(getLanguageConsole().getVirtualFile(), true);
    }
    output.setCloseable(false);
    getUi().addContent(output, 0, PlaceInGrid.center, false);
    // Whenever content with the console's title is added to the tool window again, the console
    // file is reopened in an editor.
    getUi().getContentManager().addContentManagerListener(new ContentManagerAdapter() {
      public void contentAdded(ContentManagerEvent event) {
        if (title.equals(event.getContent().getDisplayName())) {
          FileEditorManager.getInstance(getProject()).openFile(getLanguageConsole().getVirtualFile(), true, true);
        }
      }
    });
  }

  /**
   * The left toolbar holds run, history and settings; the right one holds transaction, terminate
   * and close. Both target the editor's content component, so their actions take their data
   * context from that editor. The panel is set as both the permanent header and the current
   * header.
   */
  private void buildConsoleHeaderComponent(final Editor editor) {
    ActionManager actionManager = ActionManager.getInstance();
    DefaultActionGroup leftGroup = new DefaultActionGroup();
    DefaultActionGroup rightGroup = new DefaultActionGroup();
    leftGroup.add(myRunAction);
    leftGroup.addSeparator();
    leftGroup.add(myHistoryController.getBrowseHistory());
    leftGroup.add(actionManager.getAction("Database.Settings"));
    rightGroup.add(actionManager.getAction("Console.Transaction"));
    rightGroup.addSeparator();
    rightGroup.add(myTerminateAction);
    rightGroup.add(myCloseAction);

    JPanel headerComponent = new EditorHeaderComponent();
    updateConsoleHeaderColor(getProject(), getLanguageConsole().getVirtualFile(), headerComponent);
    ActionToolbar leftToolbar = ActionManager.getInstance().createActionToolbar("EditorToolbar", leftGroup, true);
    ActionToolbar rightToolbar = ActionManager.getInstance().createActionToolbar("EditorToolbar", rightGroup, true);
    leftToolbar.setTargetComponent(editor.getContentComponent());
    rightToolbar.setTargetComponent(editor.getContentComponent());
    final JComponent leftComponent = leftToolbar.getComponent();
    final JComponent rightComponent = rightToolbar.getComponent();

    leftComponent.setOpaque(false);
    rightComponent.setOpaque(false);
    headerComponent.add(leftComponent, BorderLayout.CENTER);
    headerComponent.add(rightComponent, BorderLayout.EAST);
    ((EditorEx)editor).setPermanentHeaderComponent(headerComponent);
    editor.setHeaderComponent(headerComponent);
  }

  /**
   * Applies a color only when the local color settings enable colors and their use in consoles.
   * Otherwise the background is set to null, which drops any earlier tint. A null component is
   * ignored.
   */
  public static void updateConsoleHeaderColor(@NotNull Project project, @NotNull VirtualFile consoleFile, @Nullable JComponent headerComponent) {
    if (headerComponent == null) return;
    Color color = null;
    DatabaseColorManager.LocalColors state = DatabaseColorManager.getLocalColorManager(project).getState();
    if (state.useColors && state.useInConsole) {
      color = DatabaseColorManager.getColorImpl(consoleFile);
    }
    headerComponent.setBackground(color);
  }

  
  /**
   * Shows the console unfocused, builds the request and hands it to the engine with a callback; it
   * returns true in every case. When the data source auto-synchronizes and any statement starts
   * with create, drop, alter or rename, the data source is reloaded once the request is done. For
   * example, a script of "insert ...; alter table ..." triggers the refresh because of its second
   * statement.
   */
  public boolean executeQueries(final Editor sourceEditor, final ScriptModel model) {
    super.showConsole(false);
    final Ref<Boolean> scheduleRefresh = Ref.create(Boolean.FALSE);
    if (getEngine().getDataSource().isAutoSynchronize()) {
      final int len = model.getStatementsCount();
      for (int i = 0; i < len; i++) {
        String text = model.getStatementText(i, Conditions.<String>alwaysTrue());
        // The keyword must be at the very start of the statement text, compared without regard to
        // case.
        if (StringUtil.startsWithIgnoreCase(text, "create") ||
            StringUtil.startsWithIgnoreCase(text, "drop") ||
            StringUtil.startsWithIgnoreCase(text, "alter") ||
            StringUtil.startsWithIgnoreCase(text, "rename")) {
          scheduleRefresh.set(Boolean.TRUE);
          break;
        }
      }
    }
    final QueryExecuteRequest request;
    // For Microsoft and Sybase data sources, a script with more than one statement is sent with
    // the single-query flag set; a single statement, or any other vendor, gets false.
    if (model.getStatementsCount() > 1 && (DbVendorUtil.isMicrosoft(getDataSource()) || DbVendorUtil.isSybase(getDataSource()))) {
      request = new JdbcExecuteRequest(sourceEditor, model, true);
    } else {
      request = new JdbcExecuteRequest(sourceEditor, model, false);
    }
    ActionCallback callback = new ActionCallback();
    // Runs only when the engine marks the callback done; the flag was fixed before execution
    // began.
    callback.doWhenDone(new Runnable() {
      public void run() {
        if (scheduleRefresh.get()) {
          DataSourceUiUtil.refreshDatasource(getProject(), true, true, LoaderContext.loadAll(getEngine().getDataSource()));
        }
      }
    });
    getEngine().executeRequest(request, callback);
    FeatureUsageTracker.getInstance().triggerFeatureUsed("db.console.run.intention");
    return true;
  }

  /**
   * Jdbc console doesn't support standalone query execution.
   */
  protected void executeQueryInner(int queryIdx, ScriptModel model) {
    throw new UnsupportedOperationException("Jdbc console doesn't support standalone query execution");
  }


  /**
   * When there is history and both the previous and next history actions have shortcuts, the
   * status bar shows the first shortcut of each as a hint.
   */
  protected void doAfterCommandResultDisplayed() {
    if (myHistoryController.getModel().hasHistory(true)) {
      Shortcut[] prevShortcuts = myHistoryController.getHistoryPrev().getShortcutSet().getShortcuts();
      Shortcut[] nextShortcuts = myHistoryController.getHistoryNext().getShortcutSet().getShortcuts();
      if (prevShortcuts.length > 0 && nextShortcuts.length > 0) {
        String prevText = KeymapUtil.getShortcutText(prevShortcuts[0]);
        String nextText = KeymapUtil.getShortcutText(nextShortcuts[0]);
        WindowManager.getInstance().getIdeFrame(getProject()).getStatusBar().setInfo(message("jdbc.console.history.message.0.1",
                                                                                             prevText, nextText));
      }
    }
  }

  private void initActions() {
    // The run action always targets this console instead of looking one up from the event context.
    myRunAction = new RunAction() {
      @Nullable
      protected JdbcConsole getConsole(AnActionEvent e) {
        return JdbcConsole.this;
      }
    };
    myTerminateAction = new DumbAwareAction(null, null, AllIcons.Actions.Suspend) {
      public void actionPerformed(AnActionEvent e) {
        // Pending requests are cancelled first; the engine is terminated only when there was
        // nothing to cancel.
        if (!getEngine().cancelPendingRequests()) {
          getEngine().terminate();
        }
      }

      public void update(AnActionEvent e) {
        // Enabled only while the engine is started and has at least one request in progress.
        e.getPresentation().setEnabled(getEngine().isStarted() && getEngine().getBusyCount() > 0);
      }
    };
    myCloseAction = new DumbAwareAction("Close", "Close", AllIcons.Actions.Cancel) {
      public void actionPerformed(AnActionEvent e) {
        closeConsole();
      }

      public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(true);
      }
    };
    // initParameterView runs before the shortcut setup, because the run action's shortcuts are
    // also registered on myParamPanel.
    myToggleAction = initParameterView();
    JComponent shortcutTarget = getLanguageConsole().getConsoleEditor().getComponent();
    myRunAction.registerCustomShortcutSet(myRunAction.getShortcutSet(), myParamPanel);
    // Binds the shortcuts of the named keymap actions to these actions on the console editor
    // component.
    EmptyAction.setupAction(myRunAction, "Console.Jdbc.Execute", shortcutTarget);
    EmptyAction.setupAction(myCloseAction, "Console.Jdbc.Close", shortcutTarget);
    EmptyAction.setupAction(myTerminateAction, "Console.Jdbc.Terminate", shortcutTarget);
  }

  /**
   * Finds the console from the event context and runs the statements covered by the selection or
   * caret. As a Toggleable, it shows as pressed while the engine is busy.
   */
  private static class RunAction extends DumbAwareAction implements Toggleable {
    public RunAction() {
      super(null, null, AllIcons.Actions.Execute);
    }

    @Nullable
    protected JdbcConsole getConsole(AnActionEvent e) {
      AbstractQueryLanguageConsole console = AbstractQueryLanguageConsole.getConsole(e);
      return console instanceof JdbcConsole ? (JdbcConsole)console : null;
    }

    public void update(AnActionEvent e) {
      JdbcConsole console = getConsole(e);
      if (console == null) {
        e.getPresentation().setEnabledAndVisible(false);
      }
      else {
        // Enabled only when the widened selection covers at least one character.
        TextRange selectedRange = getSelectedStatements(console);
        e.getPresentation().setEnabled(selectedRange.getLength() > 0);
        e.getPresentation().setVisible(true);
        e.getPresentation().putClientProperty(SELECTED_PROPERTY, console.getEngine().getBusyCount() > 0);
      }
    }

    public void actionPerformed(AnActionEvent e) {
      JdbcConsole console = getConsole(e);
      if (console == null) return;
      final TextRange selectedRange = getSelectedStatements(console);
      if (selectedRange.getLength() == 0) return;
      // Parameter values are committed before the sub-model is built; beforeExecuteQueries can
      // still cancel the run.
      console.myParamPanel.commit();
      ScriptModel subModel = createSubModel(console, selectedRange);
      if (!console.beforeExecuteQueries(subModel)) return;
      console.executeQueries(console.getLanguageConsole().getCurrentEditor(), subModel);
    }

    protected ScriptModel createSubModel(JdbcConsole console, TextRange selectedRange) {
      return console.myScriptModel.subModel(selectedRange);
    }

    protected TextRange getSelectedStatements(JdbcConsole console) {
      return getSelectedStatementsRange(console);
    }
  }

  /**
   * Visible only in popup menus. It runs the raw selection when there is one, and the caret's
   * statement otherwise.
   */
  public static class RunSelection extends RunAction {
    public void update(AnActionEvent e) {
      super.update(e);
      e.getPresentation().setVisible(e.getPresentation().isVisible() && ActionPlaces.isPopupPlace(e.getPlace()));
    }

    protected TextRange getSelectedStatements(JdbcConsole console) {
      return getCurrentOrStatementSelection(console);
    }

    /**
     * Presents the whole selected text as one statement spanning 0..length. For example, a
     * selection at 40..70 becomes a model with one statement at 0..30, whose text is the
     * delegate's script text.
     */
    protected ScriptModel createSubModel(final JdbcConsole console, TextRange selectedRange) {
      final TextRange statementRange = new TextRange(0, selectedRange.getLength());
      return new DelegatingScriptModel(console.myScriptModel, selectedRange) {
        public int getStatementsCount() {return 1;}

        @NotNull
        public TextRange getStatementRange(int queryIdx) {
          return statementRange;
        }

        @Nullable
        public String getStatementText(int index, Condition<String> parameterCondition) {
          return getScriptText();
        }
      };
    }
  }

  /**
   * A non-empty selection is used as it is; an empty one falls back to the statement range around
   * the caret.
   */
  private static TextRange getCurrentOrStatementSelection(JdbcConsole console) {
    TextRange range = getCurrentSelection(console);
    if (!range.isEmpty()) return range;
    return getSelectedStatementsRange(console);
  }

  /**
   * Brings the script model up to date before reading it. On the event thread, pending console UI
   * updates are flushed. Elsewhere, read access is asserted and the model is re-synced from the
   * document. The current selection is then widened to whole statements by getRange.
   */
  public static TextRange getSelectedStatementsRange(AbstractQueryLanguageConsole console) {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      console.getLanguageConsole().flushAllUiUpdates();
    }
    else {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      console.getScriptModel().documentChanged(console.getLanguageConsole().getEditorDocument());
    }
    TextRange selectionRange = getCurrentSelection(console);
    return getRange(console.getScriptModel(), selectionRange);
  }

  /**
   * Expands the selection to the bounds of the statements it touches.
   */
  @NotNull
  public static TextRange getRange(@NotNull ScriptModel model, @NotNull TextRange selectionRange) {
    int startPos = selectionRange.getStartOffset();
    int endPos = selectionRange.getEndOffset();
    int first = model.getStatementAt(startPos);
    int last = startPos == endPos ? first : model.getStatementAt(endPos - 1);
    for (int i = startPos + 1; first < 0 && i <= endPos; i++) first = model.getStatementAt(i);
    for (int i = endPos - 2; first > -1 && last < 0 && i >= startPos; i--) last = model.getStatementAt(i);
    int firstStart = first < 0 ? startPos : model.getStatementRange(first).getStartOffset();
    int lastEnd = last < 0 ? endPos : model.getStatementRange(last).getEndOffset();
    return new TextRange(firstStart, lastEnd);
  }

  private static TextRange getCurrentSelection(AbstractQueryLanguageConsole console) {
    return EditorUtil.getSelectionInAnyMode(console.getLanguageConsole().getCurrentEditor());
  }

  /**
   * Removes the tool window content, or otherwise closes the file editor. Closing the file fires
   * fileClosed, which disposes the console once no editor remains.
   */
  public void closeConsole() {
    if (isAddedToToolwindow()) {
      getContent().getManager().removeContent(getContent(), true);
    }
    else {
      FileEditorManager.getInstance(getProject()).closeFile(getLanguageConsole().getVirtualFile());
    }
  }

  /**
   * The model is rebuilt only when the file's language and the model kind disagree: TEXT language
   * with a non-text model, or the reverse.
   */
  public void updateScriptModelContent() {
    boolean isTextModel = myScriptModel instanceof TextScriptModel;
    boolean isTextConsole = getLanguageConsole().getFile().getLanguage() == StdLanguages.TEXT;
    if (isTextConsole != isTextModel) {
      myScriptModel = createScriptModel(getLanguageConsole().getFile());
    }
    super.updateScriptModelContent();
  }

  /**
   * The project's file editors are left alone once the project itself is disposed.
   */
  public void dispose() {
    super.dispose();
    getActiveConsoles(getProject()).remove(this);
    if (!getProject().isDisposed()) {
      FileEditorManager.getInstance(getProject()).closeFile(getLanguageConsole().getVirtualFile());
    }
  }

  public static ScriptModel createScriptModel(PsiFile file) {
    return createScriptModel(file, false);
  }

  /**
   * Falls back to a TextScriptModel in the configured text mode when no SQL helper exists or the
   * helper returns no model.
   */
  public static ScriptModel createScriptModel(PsiFile file, boolean batchMode) {
    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    ScriptModel model = sqlHelper == null ? null : sqlHelper.createScriptModel(file, batchMode);
    if (model == null) {
      model = new TextScriptModel(DatabaseSettings.getSettings().getTextMode());
    }
    return model;
  }

  /**
   * The content may not exist yet, for example before the UI is built, so it is renamed only when
   * present.
   */
  public void updateTitle() {
    String title = getLanguageConsole().getVirtualFile().getPresentableName();
    getLanguageConsole().setTitle(title);
    Content content = getContent();
    if (content != null) {
      content.setDisplayName(title);
    }
  }

  /**
   * One request per executeQueries call. All result sets of a request share one EDT-safe wrapper
   * around the console's table handler, created on first use.
   */
  private class JdbcExecuteRequest extends ConsoleExecuteRequest {
    private TabularDataHandler myWrapper;
    /**
     * Counts the data handlers this request has handed out; the first call to getDataHandler sets
     * it to 1.
     */
    private int dataHandlerIndex = 0;

    public JdbcExecuteRequest(Editor sourceEditor, ScriptModel model, boolean singleQuery) {
      // The page size comes from the console's table data handler.
      super(JdbcConsole.this.getEngine(), sourceEditor, model, singleQuery, myTabularDataHandler.getPageSize());
    }

    @NotNull
    @Override
    public TabularDataHandler getDataHandler(@NotNull final QueryExecuteRequest.QueryInfo query, final int resultSetNumber) {
      if (myWrapper == null) {
        myWrapper = TableTabularDataHandler.createEDTSafeWrapper(myTabularDataHandler);
      }
      dataHandlerIndex++;
      return new TabularDataHandler() {
        // This call goes straight to the unwrapped handler with the handler index; all other calls
        // go through the wrapper.
        public boolean beforeSetColumns(int resultSetIndex) {
          return myTabularDataHandler.beforeSetColumns(dataHandlerIndex, resultSetIndex);
        }

        public void setColumns(String queryText, Column[] columns, int firstRowNum) {
          myWrapper.setColumns(queryText, columns, firstRowNum);
        }

        public void addRows(List<Row> rows) {
          myWrapper.addRows(rows);
        }

        public void afterLastRowAdded(int totalRowCount) {
          myWrapper.afterLastRowAdded(totalRowCount);
        }

        public int getPageSize() {
          return myWrapper.getPageSize();
        }

        @Override
        public void handleError(@NotNull Throwable e, Object noticableSource) {
          reportError(e);
        }
      };
    }

    /**
     * On the event thread, this picks the part of the model that matches the started query. In
     * single-query mode that is the whole model. Otherwise it is the statement at the query's
     * index, or an empty sub-model when the index is past the statement count. A match is copied
     * into the output with markup; otherwise the raw query text is printed. The query text is
     * added to history in both cases.
     */
    @Override
    public void onExecuteStarted(@NotNull final QueryExecuteRequest.QueryInfo query) {
      super.onExecuteStarted(query);
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          ScriptModel modelToLog;
          if (mySingleQuery) {
            modelToLog = myScriptModel;
          }
          else {
            final int queryIdx = query.getQueryIndex();
            if (myScriptModel.getStatementsCount() > queryIdx) {
              modelToLog = myScriptModel.subModel(myScriptModel.getStatementRange(queryIdx));
            }
            else {
              modelToLog = myScriptModel.subModel(new TextRange(0, 0));
            }
          }
          if (queryMatchesSourceModel(modelToLog, query)) {
            copyQueriesToOutputWithMarkup(modelToLog, mySourceEditor, null);
          }
          else {
            getLanguageConsole().printToHistory(query.getQueryText() + "\n", ConsoleViewContentType.NORMAL_OUTPUT.getAttributes());
          }
          myHistoryController.getModel().addToHistory(query.getQueryText());
        }
      });
    }

    /**
     * In single-query mode, the text must equal the combined query of the model. Otherwise it must
     * equal the model's first statement text, and a model with no statements never matches.
     */
    private boolean queryMatchesSourceModel(ScriptModel modelToLog, QueryExecuteRequest.QueryInfo query) {
      if (mySingleQuery) {
        return query.getQueryText().equals(makeCombinedQuery(modelToLog));
      }
      else {
        return modelToLog.getStatementsCount() > 0 &&
               query.getQueryText().equals(modelToLog.getStatementText(0, Conditions.<String>alwaysFalse()));
      }
    }

    /**
     * On the event thread, this prints one line. For example, updateCount 3 and executionTime 12
     * give "3 row(s) affected in 12 ms". A non-negative rowCount gives a rows-retrieved message
     * with fetch/total times, and anything else gives "completed in T ms". When no rows were
     * reported, the output handler is cast to ConsoleOutputEx and forced to select its output.
     */
    @Override
    public void onExecuteEnded(@NotNull final QueryExecuteRequest.QueryInfo query, final QueryExecuteRequest.QueryStatistics statistics) {
      super.onExecuteEnded(query, statistics);

      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          final String elapsedTime = " in " + statistics.executionTime + " ms";
          final String message;
          if (statistics.updateCount >= 0) {
            message = statistics.updateCount + " row(s) affected" + elapsedTime;
          }
          else if (statistics.rowCount >= 0) {
            if (statistics.rowCount == 0) {
              message = message("console.response.zero.rows.retrieved.in.1", statistics.fetchTime + "/" + statistics.totalTime);
            }
            else {
              message = message("console.response.0.rows.retrieved.starting.from.1.in.2",
                                statistics.rowCount, query.getQueryConstraints().offset, statistics.fetchTime + "/" + statistics.totalTime);
            }
          }
          else {
            message = "completed" + elapsedTime;
          }

          getLanguageConsole().printToHistory(message + "\n", ConsoleViewContentType.NORMAL_OUTPUT.getAttributes());
          if (statistics.rowCount < 0) {
            ((OutputHandler.ConsoleOutputEx)JdbcConsole.this.getEngine().getOutputHandler()).forceSelect();
          }
        }
      });
    }
  }
}
