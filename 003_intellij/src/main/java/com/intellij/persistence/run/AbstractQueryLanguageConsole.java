/*
 * Hosts a query-language console in a project tool window: it wraps a language console editor, a
 * runner layout UI holding the input, output, result and parameter tabs, and a tabular data
 * handler that subclasses supply. The console UI and its tool window content are built lazily on
 * the first showConsole call, and the tool window is registered when missing and unregistered once
 * its last content is removed. A script model is rebuilt from the editor document whenever the
 * document or language changes, and it feeds the parameters panel, parameter highlighting and the
 * pre-execution checks. Executing runs each non-empty statement through the subclass hook, and
 * result and output handlers bring the console forward and then return focus to the editor. The
 * console is found from actions either through the data context or through user data stored on its
 * editor document.
 */
package com.intellij.persistence.run;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.execution.console.LanguageConsoleImpl;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.console.LanguageConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.execution.ui.layout.actions.ToggleToolbarLayoutAction;
import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColors;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.ui.ParametersPanel;
import com.intellij.ui.components.JBLoadingPanel;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerAdapter;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.util.PlatformIcons;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractQueryLanguageConsole<T extends TabularDataAccessor> implements TypeSafeDataProvider,
                                                                                             Disposable {
  public static Logger LOG = Logger.getInstance("com.intellij.persistence.run.AbstractQueryLanguageConsole");

  /**
   * Stored on the console editor document in the constructor and cleared in dispose, so
   * getConsole(Editor) can map any editor of that document back to this console.
   */
  public static Key<AbstractQueryLanguageConsole> QL_CONSOLE_KEY = Key.create("QL_CONSOLE_KEY");
  /**
   * Published by calcData; getConsole(AnActionEvent) checks this key before falling back to the
   * editor document lookup.
   */
  public static DataKey<AbstractQueryLanguageConsole> QL_CONSOLE = DataKey.create("QL_CONSOLE");

  @NonNls public static final String ID_PARAMETERS = "Parameters";
  @NonNls public static final String ID_CONSOLE = "Input";

  @NotNull
  private final T myEngine;
  private final RunnerLayoutUi myUi;
  /**
   * Null until ensureContentInitialized runs, which happens on the first showConsole call;
   * showConsole relies on it being set afterwards.
   */
  private Content myContent;
  private final LanguageConsoleView myConsoleView;
  protected ParametersPanel myParamPanel;
  protected ScriptModel myScriptModel;
  /**
   * Holds the parameters tab only while it is detached from the layout: initParameterView creates
   * it, it is set to null when the tab is added and filled again when the tab is removed. The
   * toggle action reads null as "panel visible".
   */
  private Content myParamPanelContent;
  /**
   * Set by dispose and checked by the output handler's deferred EDT tasks so they do nothing once
   * the console has been torn down.
   */
  private boolean myDisposed;


  public AbstractQueryLanguageConsole(final Project project, final String consoleId, final Language language, @NotNull final T engine) {
    this(new LanguageConsoleImpl(project, consoleId, language), engine);
  }

  /**
   * Registration order forms a disposal chain: disposing the project disposes this console, which
   * in turn disposes the console view. The document user data set here lets editor-based lookups
   * find this instance.
   */
  public AbstractQueryLanguageConsole(LanguageConsoleImpl console, @NotNull final T engine) {
    myEngine = engine;
    myConsoleView = new LanguageConsoleViewImpl(console);
    myConsoleView.getConsole().getEditorDocument().putUserData(QL_CONSOLE_KEY, this);
    // The layout UI is registered with this console as its parent disposable and uses the console
    // title for all three of its name arguments.
    myUi = RunnerLayoutUi.Factory.getInstance(getProject()).create(getTitle(), getTitle(), getTitle(), this);
    Disposer.register(this, myConsoleView);
    Disposer.register(getProject(), this);
  }

  @NotNull
  public T getEngine() {
    return myEngine;
  }

  protected JComponent getEditorComponent() {
    return getLanguageConsole().getCurrentEditor().getContentComponent();
  }

  public LanguageConsoleImpl getLanguageConsole() {
    return myConsoleView.getConsole();
  }

  @NotNull
  public RunnerLayoutUi getUi() {
    return myUi;
  }

  public Content getContent() {
    return myContent;
  }

  public abstract TableTabularDataHandler getTabularDataHandler();

  public abstract String getToolWindowId();
  public abstract Icon getToolWindowIcon();

  protected abstract void buildConsoleUi(boolean focus);

  public Project getProject() {
    return getLanguageConsole().getProject();
  }

  public String getTitle() {
    return getLanguageConsole().getTitle();
  }

  public ConsoleView getConsoleView() {
    return myConsoleView;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public ScriptModel getScriptModel() {
    return myScriptModel;
  }

  /**
   * Clears the document back-reference so later editor lookups return null. The parameters content
   * is disposed here only while it is detached; the code does not dispose it here once it has been
   * handed to the layout.
   */
  public void dispose() {
    myDisposed = true;
    myConsoleView.getConsole().getEditorDocument().putUserData(QL_CONSOLE_KEY, null);
    if (myParamPanelContent != null) {
      Disposer.dispose(myParamPanelContent);
    }
  }

  /**
   * Builds the parameters panel and its tab without adding the tab to the layout, binds F4 to
   * parameter editing, and returns a toggle that shows or hides the tab. myScriptModel is read
   * lazily by the panel and the F4 action, so initScriptModel must run before either is used.
   */
  protected AnAction initParameterView() {
    myParamPanel = new ParametersPanel(getProject()) {
      private final ArrayList<RangeHighlighter> myHighlighters = new ArrayList<RangeHighlighter>();

      protected ScriptModel getScriptModel() {
        return myScriptModel;
      }

      // Each call first clears the selection and all highlighters added by the previous call in
      // every editor open on the console document. It then highlights each range in all those
      // editors and puts the caret at the start of the first range, so the order of ranges decides
      // where the caret lands.
      protected void selectRanges(List<TextRange> ranges) {
        HighlightManager highlightManager = HighlightManager.getInstance(getProject());
        for (Editor editor : EditorFactory.getInstance().getEditors(getLanguageConsole().getEditorDocument(), getProject())) {
          editor.getSelectionModel().removeSelection();
          for (RangeHighlighter highlighter : myHighlighters) {
            highlightManager.removeSegmentHighlighter(editor, highlighter);
          }
        }
        myHighlighters.clear();
        if (!ranges.isEmpty()) {
          final EditorColorsScheme colorScheme = getLanguageConsole().getCurrentEditor().getColorsScheme();
          TextAttributes attributes = colorScheme.getAttributes(DatabaseColors.CONSOLE_SELECTED_PARAMETER);
          for (Editor editor : EditorFactory.getInstance().getEditors(getLanguageConsole().getEditorDocument(), getProject())) {
            for (TextRange range : ranges) {
              // Passing myHighlighters as the output collection records each new highlighter,
              // which is what lets the next call remove them.
              highlightManager.addRangeHighlight(editor, range.getStartOffset(), range.getEndOffset(), attributes, true, myHighlighters);
            }
            editor.getCaretModel().moveToOffset(ranges.get(0).getStartOffset());
          }
        }
      }
    };
    myParamPanelContent = getUi().createContent(
      ID_PARAMETERS, myParamPanel, DatabaseMessages.message("jdbc.console.tab.title.parameters"), PlatformIcons.PARAMETER_ICON, myParamPanel.getPreferredFocusedComponent());
    myParamPanelContent.setCloseable(false);

    final AnAction editParameterAction = new DumbAwareAction() {
      // When the console editor has focus, F4 is enabled only while the caret sits on a parameter
      // of the script model. Anywhere else it stays enabled so actionPerformed can move focus to
      // the editor.
      @Override
      public void update(AnActionEvent e) {
        final Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
        final Editor editor = getLanguageConsole().getCurrentEditor();
        if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, editor.getComponent())) {
          e.getPresentation().setEnabled(myScriptModel.getParameterAt(editor.getCaretModel().getOffset()) != null);
        }
        else {
          e.getPresentation().setEnabled(true);
        }
      }

      // Three cases apply. With focus in the editor, the console is shown, the parameters tab is
      // attached if it is still detached, and editing starts for the parameter at the caret offset
      // taken before the asynchronous show. If the editor is visible but unfocused, it only gets
      // focus. If the console editor is disabled, the console file is opened in a regular editor
      // at the caret offset.
      public void actionPerformed(AnActionEvent e) {
        final Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
        final Editor editor = getLanguageConsole().getCurrentEditor();
        if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, editor.getComponent())) {
          final int offset = editor.getCaretModel().getOffset();
           showMe().doWhenDone(new Runnable() {
             public void run() {
               if (myParamPanelContent != null) {
                 getUi().addContent(myParamPanelContent,0, PlaceInGrid.right, false);
                 // Null marks the tab as attached, matching what the toggle's isSelected reports.
                 myParamPanelContent = null;
               }
               myParamPanel.tryEditParameterValue(offset);
             }
           });
        }
        else if (editor.getContentComponent().isShowing()) {
          IdeFocusManager.getInstance(getProject()).requestFocus(editor.getContentComponent(), true);
        }
        else if (!getLanguageConsole().isConsoleEditorEnabled()) {
          final int offset = getLanguageConsole().getCurrentEditor().getCaretModel().getOffset();
          OpenFileDescriptor descriptor = new OpenFileDescriptor(getProject(), getLanguageConsole().getVirtualFile(), offset);
          FileEditorManager.getInstance(getProject()).openTextEditor(descriptor, true);
        }
      }
    };

    final JComponent editorComponent = getLanguageConsole().getConsoleEditor().getComponent();
    // Hidden from menus and toolbars; the action is reached only through the F4 shortcut
    // registered on the console editor and on the parameters panel.
    editParameterAction.getTemplatePresentation().setVisible(false);
    editParameterAction.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)), editorComponent);
    editParameterAction.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)), myParamPanel);

    myUi.getOptions().setTabPopupActions(buildTabPopupGroup());

    return new ToggleAction("View Parameters", null, myParamPanelContent.getIcon()) {
      public boolean isDumbAware() {
        return true;
      }

      public boolean isSelected(AnActionEvent e) {
        return myParamPanelContent == null;
      }

      // On hide, the UI state is saved first and the tab is then removed without disposing it
      // (false), so the same Content can be added again when the toggle is switched back on.
      public void setSelected(AnActionEvent e, boolean state) {
        if (state) {
          getUi().addContent(myParamPanelContent, 0, PlaceInGrid.right, false);
          myParamPanelContent = null;
        }
        else {
          ToggleToolbarLayoutAction.getRunnerUi(e).saveUiState();
          ContentManager manager = getUi().getContentManager();
          myParamPanelContent = manager.findContent(ID_PARAMETERS);
          manager.removeContent(myParamPanelContent, false);
        }
      }
    };
  }

  /**
   * Installs a runnable that the language console runs on UI updates, and runs it once right away
   * so the model and parameters panel start out in step with the current document.
   */
  protected void initScriptModel(ScriptModel scriptModel) {
    myScriptModel = scriptModel;
    Runnable updateUiRunnable = new Runnable() {
      // These fields cache the document modification stamp and the language seen on the last run,
      // so later runs skip the rebuild when neither has changed.
      long timeStamp = -1;
      Language language;

      public void run() {
        final int position = getLanguageConsole().getCurrentEditor().getCaretModel().getOffset();
        Document doc = getLanguageConsole().getEditorDocument();
        long stamp = doc.getModificationStamp();
        if (stamp != timeStamp || language != getLanguageConsole().getLanguage()) {
          updateScriptModelContent();
          timeStamp = stamp;
          language = getLanguageConsole().getLanguage();
        }
        // The caret position is passed on every run, even when the model was not rebuilt, so the
        // panel follows caret moves made without edits.
        if (myParamPanel != null) {
          myParamPanel.caretPositionChanged(position);
        }
      }
    };
    getLanguageConsole().setUiUpdateRunnable(updateUiRunnable);
    updateUiRunnable.run();
  }

  protected ActionGroup buildTabPopupGroup() {
    return (ActionGroup)ActionManager.getInstance().getAction("Console.TabPopupGroup");
  }

  /**
   * Reparses the whole console document into the script model and then tells the parameters panel,
   * if one exists, to refresh from it. It is also called when database settings change.
   */
  public void updateScriptModelContent() {
    myScriptModel.documentChanged(getLanguageConsole().getEditorDocument());
    if (myParamPanel != null) {
      myParamPanel.documentChanged();
    }
  }

  protected void doAfterCommandResultDisplayed() {
  }

  /**
   * If the editor sits inside one of the layout's tabs, that tab is selected and focused, and
   * focus moves to the editor once that has finished. Otherwise the tool window manager's editor
   * component is activated and focus is requested directly. A null component or a disposed UI does
   * nothing.
   */
  protected void selectEditor(final JComponent editorComponent) {
    if (getUi().isDisposed()) {
      return;
    }
    if (editorComponent != null) {
      final List<Content> contents = getUi().getContentManager().getContents();
      for (Content content : contents) {
        if (SwingUtilities.isDescendingFrom(editorComponent, content.getComponent())) {

          final ActionCallback callback = getUi().selectAndFocus(content, true, true);
          callback.doWhenDone(new Runnable() {
            public void run() {
              IdeFocusManager.getInstance(getProject()).requestFocus(editorComponent, true);
            }
          });
          return;
        }
      }
      ToolWindowManager.getInstance(getProject()).activateEditorComponent();
      IdeFocusManager.getInstance(getProject()).requestFocus(editorComponent, true);
    }
  }

  public ActionCallback showMe() {
    return showConsole(true);
  }

  /**
   * Works only on the event dispatch thread and returns an empty list anywhere else or when the
   * tool window is not registered. Consoles are recognised as contents whose disposer is a
   * console, which ensureContentInitialized arranges. The cast to T is unchecked, so the caller
   * must ask for a matching type.
   */
  public static <T extends AbstractQueryLanguageConsole> List<T> getActiveConsoles(Project project, String toolwindowId) {
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      return Collections.emptyList();
    }
    ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(toolwindowId);
    if (window == null) return Collections.emptyList();
    ArrayList<T> result = new ArrayList<T>();
    for (Content c : window.getContentManager().getContents()) {
      Disposable disposer = c.getDisposer();
      if (disposer instanceof AbstractQueryLanguageConsole) {
        //noinspection unchecked
        result.add((T)disposer);
      }
    }
    return result;
  }

  /**
   * Returns a Rejected callback when the layout UI is disposed. Otherwise it makes sure the tool
   * window and the content exist and adds the content to the window when it belongs to no manager
   * yet. With focus, the window is activated and the callback is completed only after the content
   * is selected; if the content has become invalid by then, the callback is never completed.
   * Without focus, the content is selected at once and an already-done callback is returned.
   */
  public ActionCallback showConsole(final boolean focus) {
    if (getUi().isDisposed()) {
      return new ActionCallback.Rejected();
    }
    ToolWindow window = getOrCreateToolWindow(getProject(), getToolWindowId(), getToolWindowIcon());
    ensureContentInitialized(focus);
    final ContentManager contentManager;
    // A null manager means the content is not in any tool window, either on first show or after
    // the window was unregistered when its last content was removed.
    if (myContent.getManager() == null) {
      contentManager = window.getContentManager();
      window.setAvailable(true, null);
      contentManager.addContent(myContent);
    } else {
      contentManager = myContent.getManager();
    }
    if (focus) {
      final ActionCallback callback = new ActionCallback();
      window.activate(new Runnable() {
        public void run() {
          if (!myContent.isValid()) {
            return;
          }
          contentManager.setSelectedContent(myContent, focus, focus);
          callback.setDone();
        }
      });
      return callback;
    }
    contentManager.setSelectedContent(myContent, focus, focus);
    return new ActionCallback.Done();
  }

  /**
   * Runs only once per console because myContent guards it. It lets the subclass build the layout,
   * wraps the layout in a closeable tool window content whose disposer is this console, exposes
   * calcData through the layout's content manager, and reapplies settings on every
   * DatabaseSettings change until this console is disposed.
   */
  protected void ensureContentInitialized(boolean focus) {
    if (myContent != null) {
      return;
    }
    buildConsoleUi(focus);
    myContent = ContentFactory.SERVICE.getInstance().createContent(getUi().getComponent(), getTitle(), true);
    myContent.setDisposer(this);
    getUi().getContentManager().addDataProvider(new TypeSafeDataProviderAdapter(this));
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(DatabaseSettings.TOPIC, new DatabaseSettings.Listener() {
      @Override
      public void settingsChanged() {
        reinitDatabaseSettings(getTabularDataHandler());
        updateScriptModelContent();
      }
    });
  }

  /**
   * Copies page size and the reuse-result-tab flag from the global database settings onto the
   * handler; used at handler creation and on each settings change.
   */
  private static void reinitDatabaseSettings(TableTabularDataHandler handler) {
    DatabaseSettings settings = DatabaseSettings.getSettings();
    handler.setPageSize(settings.getPageSize());
    handler.setReuseTab(settings.isReuseResultTab());
  }

  /**
   * A missing window is registered at the bottom with a gear menu and a listener that hides and
   * unregisters it as soon as its content count drops to zero. The next showConsole call will then
   * register it again with the same setup.
   */
  private ToolWindow getOrCreateToolWindow(final Project project, final String windowId, Icon icon) {
    final ToolWindowManager manager = ToolWindowManager.getInstance(project);
    ToolWindowEx window = (ToolWindowEx)manager.getToolWindow(windowId);
    if (window == null) {
      window = (ToolWindowEx)manager.registerToolWindow(windowId, true, ToolWindowAnchor.BOTTOM, project, true);
      window.setIcon(icon);
      window.setAdditionalGearActions(createGearActions(new DefaultActionGroup()));
      final ToolWindow w = window;
      w.getContentManager().addContentManagerListener(new ContentManagerAdapter() {
        public void contentRemoved(ContentManagerEvent event) {
          if (w.getContentManager().getContentCount() == 0) {
            w.hide(null);
            manager.unregisterToolWindow(windowId);
          }
        }
      });
    }
    return window;
  }

  /**
   * Subclasses may add entries to the group; this base version adds only the result toolbar
   * toggle, which reads and writes the flag on the subclass's tabular data handler.
   */
  protected ActionGroup createGearActions(DefaultActionGroup group) {
    group.add(new ToggleAction("Show Result Toolbar") {
      public boolean isDumbAware() {
        return true;
      }
      public boolean isSelected(AnActionEvent e) {
        return getTabularDataHandler().isShowResultToolbar();
      }
      public void setSelected(AnActionEvent e, boolean state) {
        getTabularDataHandler().setShowResultToolbar(state);
      }
    });
    return group;
  }

  /**
   * Returns false when the model has no statements or when not all parameters end up with values
   * after the prompt; only then are the entered values copied back into the console's own model.
   */
  public boolean beforeExecuteQueries(final ScriptModel model) {
    if (model.getStatementsCount() == 0) {
      return false;
    }
    if (!ParametersPanel.ensureAllParametersAreSet(getProject(), model, "Please Provide Missing Values...")) {
      return false;
    }
    saveAssignedParameters(model);
    return true;
  }

  /**
   * Statements whose text is empty are skipped, but the original index i is still passed on, so
   * indexes stay aligned with the model. The result is always true.
   */
  public boolean executeQueries(Editor sourceEditor, final ScriptModel model) {
    for (int i = 0, len = model.getStatementsCount(); i < len; i++) {
      final String query = model.getStatementText(i, Conditions.alwaysTrue());
      if (StringUtil.isEmpty(query)) {
        continue;
      }
      executeQueryInner(i, model);
    }
    return true;
  }

  /**
   * Copies parameter values into the console's script model only when the given model is a
   * different model, is not a direct delegating wrapper of it, and has the same statement count.
   * Per statement, the texts and the ordered parameter name arrays must match, and only values
   * still empty in the console model are filled, so existing values are never overwritten.
   */
  private void saveAssignedParameters(ScriptModel model) {
    final ScriptModel scriptModel = myScriptModel;
    if (model != scriptModel &&
        (!(model instanceof DelegatingScriptModel) || ((DelegatingScriptModel)model).getDelegate() != scriptModel) &&
        model.getStatementsCount() == scriptModel.getStatementsCount()) {

      for (int qIdx = 0, len = model.getStatementsCount(); qIdx < len; qIdx++) {
        if (!Comparing.equal(model.getStatementText(qIdx, Conditions.alwaysTrue()), scriptModel.getStatementText(qIdx, Conditions.alwaysFalse()))) {
          continue;
        }
        Set<String> parameterNames = model.getParameterNames(qIdx);
        if (!Arrays.equals(parameterNames.toArray(), scriptModel.getParameterNames(qIdx).toArray())) {
          continue;
        }
        for (String paramName : parameterNames) {
          String value = scriptModel.getParameterValue(qIdx, paramName);
          if (StringUtil.isEmpty(value)) {
            scriptModel.setParameterValue(qIdx, paramName, model.getParameterValue(qIdx, paramName));
          }
        }
      }
    }
  }

  /**
   * With a full range, that range is copied to history once. Otherwise each statement range is
   * copied separately after being shifted by the sum of the delegation offsets; for example, a
   * sub-model starting at 10 inside a delegate that starts at 100 gives an offset of 110, so
   * statement range [0,5) is copied as [110,115). Each statement with parameters is followed by a
   * line like "(:a=1, :b=x)".
   */
  public void copyQueriesToOutputWithMarkup(final ScriptModel subModel, Editor editorEx, TextRange copyFullRange) {
    int subModelOffset = 0;
    if (copyFullRange != null) {
      getLanguageConsole().addToHistory(copyFullRange, (EditorEx)editorEx, true);
    }
    else {
      for (ScriptModel m = subModel; m instanceof DelegatingScriptModel; m = ((DelegatingScriptModel)m).getDelegate()) {
        subModelOffset += ((DelegatingScriptModel)m).getRangeInDelegate().getStartOffset();
      }
    }

    for (int qIdx = 0, count = subModel.getStatementsCount(); qIdx < count; qIdx++) {
      if (copyFullRange == null) {
        TextRange r = subModel.getStatementRange(qIdx).shiftRight(subModelOffset);
        getLanguageConsole().addToHistory(r, (EditorEx)editorEx, true);
      }
      Set<String> parameterNames = subModel.getParameterNames(qIdx);
      if (parameterNames.isEmpty()) continue;

      StringBuilder sb = new StringBuilder("(");
      boolean first = true;
      for (String param : parameterNames) {
        // The printed name is the script text under the parameter's first range, so it shows the
        // parameter exactly as written in the query rather than its model key.
        String paramName = subModel.getParameterRanges(qIdx, param).get(0).substring(subModel.getScriptText());
        if (first) {
          first = false;
        }
        else {
          sb.append(", ");
        }
        sb.append(paramName).append("=").append(subModel.getParameterValue(qIdx, param));
      }
      sb.append(")\n");
      getLanguageConsole().printToHistory(sb, ConsoleViewContentType.NORMAL_OUTPUT.getAttributes());
    }
  }


  /**
   * Exposed through the adapter added in ensureContentInitialized, so actions inside the console
   * layout can resolve this console from their data context.
   */
  public void calcData(DataKey key, DataSink sink) {
    if (QL_CONSOLE.equals(key)) {
      sink.put(QL_CONSOLE, this);
    }
  }

  @Nullable
  public static AbstractQueryLanguageConsole getConsole(final AnActionEvent e) {
    final AbstractQueryLanguageConsole console = QL_CONSOLE.getData(e.getDataContext());
    return console != null ? console : getConsole(CommonDataKeys.EDITOR.getData(e.getDataContext()));
  }

  @Nullable
  public static AbstractQueryLanguageConsole getConsole(@Nullable Editor editor) {
    final Document document = editor != null ? editor.getDocument() : null;
    return document != null ? document.getUserData(QL_CONSOLE_KEY) : null;
  }

  /**
   * Result handler bound to this console's layout; it picks up the current settings at
   * construction and places results where getResultPlaceInGrid says.
   */
  protected class ConsoleDataHandler extends TableTabularDataHandler {

    public ConsoleDataHandler(Project project, TabularDataAccessor dataAccessor) {
      super(project, dataAccessor);
      reinitDatabaseSettings(this);
    }

    /**
     * Records the editor component before showing the console so that, once the result content is
     * selected and focused, focus can go back to the editor. If the content has become invalid or
     * the console was never shown, nothing else happens, doAfterCommandResultDisplayed included.
     */
    @Override
    public void afterLastRowAdded(int totalRows) {
      super.afterLastRowAdded(totalRows);
      final JComponent editorComponent = getEditorComponent();
      showMe().doWhenDone(new Runnable() {
        public void run() {
          final Content content = getContent();
          if (content != null && content.isValid()) {
            getUi().setBouncing(content, true);
            getUi().selectAndFocus(content, true, true).doWhenProcessed(new Runnable() {
              public void run() {
                selectEditor(editorComponent);
              }
            });
            doAfterCommandResultDisplayed();
          }
        }
      });
    }

    @NotNull
    public RunnerLayoutUi getUi() {
      return AbstractQueryLanguageConsole.this.getUi();
    }

    @Override
    @NotNull
    protected PlaceInGrid getPlaceInGrid() {
      return getResultPlaceInGrid();
    }
  }

  @NotNull
  protected PlaceInGrid getResultPlaceInGrid() {
    return PlaceInGrid.bottom;
  }

  protected abstract void executeQueryInner(int idx, ScriptModel model);

  protected abstract boolean isConsoleActive();

  /**
   * Output handler that timestamps its messages, shows a loading state on the output tab while
   * requests are pending, and can bring the output tab forward without leaving the editor.
   */
  public class MyOutputHandler extends OutputHandler.ConsoleOutputEx {
    /**
     * Keeps one forceSelect request in flight at a time; it is reset only after the editor has
     * been refocused at the end of the selection path.
     */
    private final AtomicBoolean forceSelectPending = new AtomicBoolean(false);

    @Override
    @NotNull
    protected String getMessagePrefix() {
      return DataSourceUiUtil.currentTime();
    }

    /**
     * May be called from any thread; the update is moved to the EDT and dropped if the console has
     * been disposed by then.
     */
    public void updatePendingRequests(final int count) {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          if (isDisposed()) return;
          updatePendingRequestsEDT(count);
        }
      });
    }

    /**
     * Any positive count starts the loading indicator and zero or less stops it, but only when the
     * output tab's component is a loading panel. Toolbars are refreshed in any case so action
     * states follow the pending count.
     */
    protected void updatePendingRequestsEDT(int count) {
      final Content content = getOutputContent();
      JComponent component = content == null ? null : content.getComponent();
      if (component instanceof JBLoadingPanel) {
        JBLoadingPanel loadingPanel = (JBLoadingPanel)component;
        if (count > 0) {
          loadingPanel.startLoading();
        }
        else {
          loadingPanel.stopLoading();
        }
      }
      ActionToolbarImpl.updateAllToolbarsImmediately();
    }

    /**
     * Does nothing when the subclass reports the console inactive or a request is already pending.
     * Otherwise, on the EDT, it shows the console, bounces the output tab, selects it without
     * focus if it is not already selected, gives focus back to the editor and scrolls the output
     * to the end.
     */
    public void forceSelect() {
      if (!isConsoleActive() || !forceSelectPending.compareAndSet(false, true)) {
        return;
      }

      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          if (isDisposed()) {
            return;
          }
          final JComponent editorComponent = getEditorComponent();
          showMe().doWhenDone(new Runnable() {
            public void run() {
              final Content output = getOutputContent();
              // Returning here leaves forceSelectPending set, so later forceSelect calls for this
              // handler return early.
              if (output == null) {
                return;
              }
              getUi().setBouncing(output, true);
              if (!output.isSelected()) {
                getUi().selectAndFocus(output, false, false).doWhenProcessed(new Runnable() {
                  public void run() {
                    selectEditor(editorComponent);
                    forceSelectPending.set(false);
                  }
                });
              }
              else {
                selectEditor(editorComponent);
                forceSelectPending.set(false);
              }
              MyOutputHandler.this.scrollToEnd();
            }
          });
        }
      });
    }

    /**
     * Wraps the console's handler with its EDT-safe wrapper, so output code running off the
     * dispatch thread can call it.
     */
    @NotNull
    public TabularDataHandler getTabularDataHandler() {
      return AbstractQueryLanguageConsole.this.getTabularDataHandler().getEDTSafeWrapper();
    }

    @NotNull
    protected ConsoleView getConsoleView() {
      return myConsoleView;
    }
  }

  /**
   * Looks up the layout tab registered under ID_CONSOLE; returns null before that tab exists.
   */
  @Nullable
  private Content getOutputContent() {
    return getUi().findContent(ID_CONSOLE);
  }
}
