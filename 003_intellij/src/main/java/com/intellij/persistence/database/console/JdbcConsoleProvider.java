/*
 * Offers ways to run the SQL under the caret or selection, whether it sits in an SQL file or is
 * injected into another file's string literal. getRunners builds a script model through
 * findScriptModel, then returns one runner per active console plus one per connectable local data
 * source that has no console yet. Both runner kinds end in runInnerInner, which executes the
 * statements and attaches the console to the file. An attachment is a weak reference in the
 * top-level file's user data, with the data source id also written to a VFS file attribute and
 * shown by a status-bar widget. RunAction runs directly in an attached console when there is one,
 * and otherwise lets the user pick a runner.
 */
package com.intellij.persistence.database.console;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.injected.editor.DocumentWindowImpl;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.ex.StatusBarEx;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.PersistenceConsoleProvider;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.intentions.RunQueryInConsoleIntentionAction;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.util.SqlUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Insets;
import java.awt.Point;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcConsoleProvider extends PersistenceConsoleProvider {
  /**
   * Per-file VFS attribute holding the attached data source's unique id, so the choice is kept on
   * disk and not only in memory.
   */
  private static final FileAttribute ATTACHED_DATASOURCE_ATTR = new FileAttribute("datasource_uuid", 1, false);
  /**
   * Weak reference, so a file's user data does not keep a closed console reachable.
   */
  private static final Key<WeakReference<JdbcConsole>> JDBC_CONSOLE = Key.create("JDBC_CONSOLE");


  @Nullable
  public static JdbcConsole getAttachedConsole(@Nullable PsiFile file) {
    WeakReference<JdbcConsole> jdbcConsoleRef = file == null ? null : file.getUserData(JDBC_CONSOLE);
    JdbcConsole console = jdbcConsoleRef == null ? null : jdbcConsoleRef.get();
    // Yields null when nothing is attached, when the console has been collected, or when it was
    // disposed.
    return console != null && !Disposer.isDisposed(console) ? console : null;
  }

  private static void setAttachedDataSourceId(@NotNull VirtualFile file, @Nullable String dataSourceId) {
    // Only files with a VFS id can carry attributes, so other files are skipped without error;
    // dataSourceId is null when a console is detached.
    if (!(file instanceof VirtualFileWithId)) return;
    try {
      DbImplUtil.writeVFSAttribute(file, ATTACHED_DATASOURCE_ATTR, dataSourceId);
    }
    catch (IOException ex) {
      // A write failure is only logged; the in-memory attachment made by the caller still stands.
      AbstractQueryLanguageConsole.LOG.warn(ex);
    }
  }

  @Nullable
  public static String getAttachedDataSourceId(@NotNull VirtualFile file) {
    if (!(file instanceof VirtualFileWithId)) return null;
    try {
      return DbImplUtil.readVFSAttribute(file, ATTACHED_DATASOURCE_ATTR);
    }
    catch (IOException ex) {
      AbstractQueryLanguageConsole.LOG.warn(ex);
      return null;
    }
  }

  public boolean hasRunners(@NotNull DataContext context) {
    // The context-only variant never offers runners; runners are found only through a PSI element.
    return false;
  }

  @Override
  public boolean hasRunners(@NotNull PsiElement element, @Nullable Editor editor) {
    if (element instanceof PsiWhiteSpace) return false;
    PsiFile file = element.getContainingFile();
    Project project = file.getProject();
    // With no local data sources nothing could run, so this cheap check comes before the PSI
    // lookup.
    if (getDataSources(project).isEmpty()) return false;
    return findSqlFile(file, element, editor) != null;
  }

  @NotNull
  public List<Runner> getRunners(@NotNull DataContext dataContext) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public List<Runner> getRunners(@NotNull PsiElement element, @Nullable Editor editor) {
    PsiFile file = element.getContainingFile();
    Project project = file.getProject();
    List<LocalDataSource> factories = getDataSources(project);
    if (factories.isEmpty()) return Collections.emptyList();
    Info info = findScriptModel(file, element, editor);
    // A missing SQL file or a selection with no statements gives no runners.
    if (info == null || info.model.getStatementsCount() == 0) return Collections.emptyList();
    Set<String> usedDataSources = ContainerUtil.newHashSet();
    List<Runner> result = new ArrayList<Runner>();
    // Active consoles come first and are recorded by data source id so they are not offered twice.
    for (JdbcConsole console : JdbcConsole.getActiveConsoles(project)) {
      result.add(new MyConsoleRunner(console, info));
      usedDataSources.add(console.getDataSource().getUniqueId());
    }
    for (LocalDataSource factory : factories) {
      // Set.add returns false for ids already recorded, which skips data sources that have a
      // console. Example: a console on A and sources A and B give a console runner for A and a
      // query runner for B only, and B only if it can connect.
      if (!usedDataSources.add(factory.getUniqueId()) ||
          !DbImplUtil.canConnectTo(factory)) continue;
      result.add(new MyQueryRunner(project, factory, info.model.getScriptText(), info));
    }
    return result;
  }

  /**
   * Keeps only data sources whose delegate is a LocalDataSource; mapNotNull drops the rest.
   */
  private static List<LocalDataSource> getDataSources(Project project) {
    return ContainerUtil.mapNotNull(DbPsiFacade.getInstance(project).getDataSources(), new NullableFunction<DbDataSourceElement, LocalDataSource>() {
      @Override
      public LocalDataSource fun(DbDataSourceElement dbDataSourceElement) {
        Object delegate = dbDataSourceElement.getDelegate();
        return delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
      }
    });
  }

  /**
   * Reuses an existing console, so it reports itself as already running and has no options step.
   */
  public static class MyConsoleRunner implements Runner {
    private final JdbcConsole myConsole;
    private final Info myInfo;

    public MyConsoleRunner(JdbcConsole console, Info info) {
      myConsole = console;
      myInfo = info;
    }

    @Override
    public String getDisplayName() {
      return myConsole.getTitle();
    }

    @Override
    public Icon getIcon() {
      return myConsole.getDataSource().getIcon(0);
    }

    @Override
    public boolean isAlreadyRunning() {
      return true;
    }

    @Override
    public PopupStep<?> getOptionsStep() {
      return null;
    }

    @Override
    public void run() {
      runInnerInner(myConsole, myInfo);
    }
  }

  /**
   * Opens a new console on its data source, seeded with the script text, and then runs the
   * statements in it.
   */
  public static class MyQueryRunner implements Runner {
    private final Project myProject;
    private final LocalDataSource myDataSource;
    private final String myText;
    private final Info myInfo;

    public MyQueryRunner(Project project, LocalDataSource dataSource, String text, Info info) {
      myProject = project;
      myDataSource = dataSource;
      myText = text;
      myInfo = info;
    }

    @Override
    public String getDisplayName() {
      return myDataSource.getName();
    }

    @Override
    public Icon getIcon() {
      return myDataSource.getIcon(0);
    }

    @Override
    public boolean isAlreadyRunning() {
      return false;
    }

    @Nullable
    @Override
    public PopupStep<?> getOptionsStep() {
      return null;
    }

    public Project getProject() {
      return myProject;
    }

    @Override
    public void run() {
      // Runs with no run configuration.
      runInner(myDataSource, null, myText);
    }

    protected void runInner(@NotNull LocalDataSource dataSource,
                            @Nullable ConsoleRunConfiguration configuration,
                            @Nullable String text) {
      JdbcConsole console = new JdbcConsole(myProject,
                                            dataSource,
                                            configuration, text);
      // The console is shown before any statement is executed in it.
      console.showConsole(false);
      runInnerInner(console, myInfo);
    }
  }

  /**
   * Statements run only if beforeExecuteQueries agrees, but the console is attached to the
   * editor's file even when it declines.
   */
  private static void runInnerInner(JdbcConsole console, Info info) {
    if (console.beforeExecuteQueries(info.model)) {
      console.executeQueries(info.editor, info.model);
    }
    if (info.editor != null) {
      attachConsole(console, info.editor, info.originalFile);
    }
  }

  public static void attachConsole(@Nullable JdbcConsole console, @NotNull Editor editor, @NotNull PsiFile file) {
    attachConsole(console, editor, file, false);
  }

  /**
   * With restore true, an attachment is only re-established: the id is not written to disk again
   * and no balloon is shown.
   */
  public static void attachConsole(@Nullable JdbcConsole console, @NotNull Editor editor, @NotNull PsiFile file, boolean restore) {
    // Does nothing when the editor is itself a console's editor.
    if (AbstractQueryLanguageConsole.getConsole(editor) != null) return;

    // Attaches to the top-level host file, so SQL injected anywhere in that file shares one
    // console.
    PsiFile toLevel = InjectedLanguageManager.getInstance(file.getProject()).getTopLevelFile(file);

    // A null console detaches by clearing both keys.
    if (console == null) {
      toLevel.putUserData(JDBC_CONSOLE, null);
      toLevel.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, null);
    }
    else {
      toLevel.putUserData(JDBC_CONSOLE, new WeakReference<JdbcConsole>(console));
      // Exposes the matching PSI data source element to code that resolves SQL against the
      // attached source.
      toLevel.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, DbPsiFacade.getInstance(console.getProject())
        .findDataSource(console.getDataSource().getUniqueId()));
    }
    // Restarts highlighting so the file is analysed again against the new data source.
    DaemonCodeAnalyzer.getInstance(toLevel.getProject()).restart();
    if (!restore) setAttachedDataSourceId(toLevel.getVirtualFile(), console == null ? null : console.getDataSource().getUniqueId());


    StatusBar statusBar = WindowManager.getInstance().getStatusBar(file.getProject());
    // Without a status bar for the project, the widget step is skipped.
    if (statusBar == null) return;

    if (console == null) {
      statusBar.removeWidget("DatabaseConsoleWidget");
    }
    else {
      // The widget is added only once; the balloon shows only when it is first added and this is
      // not a restore.
      if (statusBar.getWidget("DatabaseConsoleWidget") == null) {
        DatabaseConsoleWidget widget = new DatabaseConsoleWidget(file.getProject());
        statusBar.addWidget(widget, "before Position", file.getProject());
        if (!restore) {
          JBPopupFactory.getInstance()
            .createBalloonBuilder(new JLabel("Console attached!"))
            .setFadeoutTime(5000)
            .setContentInsets(new Insets(15, 15, 15, 15))
            .createBalloon()
            .show(new RelativePoint(widget.getComponent(), new Point(widget.getComponent().getPreferredSize().width / 2, 0)), Balloon.Position.above);
        }
      }
    }

    ((StatusBarEx)statusBar).updateWidgets();
  }

  /**
   * Result of findScriptModel. originalFile is the file the console attaches to; file and range
   * describe the statements in file's own offsets; editor may be an injected editor window
   * wrapping the host editor.
   */
  private static class Info {
    final PsiFile originalFile;
    final SqlFile file;
    final ScriptModel model;
    final TextRange range;
    final EditorEx editor;

    public Info(PsiFile originalFile,
                SqlFile file,
                ScriptModel model,
                TextRange range,
                EditorEx editor) {
      this.originalFile = originalFile;
      this.file = file;
      this.model = model;
      this.range = range;
      this.editor = editor;
    }
  }

  @Nullable
  private static Info findScriptModel(PsiFile file, PsiElement element, @Nullable Editor editor) {
    // Without an editor the selection is empty at offset 0.
    final TextRange selection = editor == null ? TextRange.create(0, 0) : EditorUtil.getSelectionInAnyMode(editor);
    SqlFile sqlFile = findSqlFile(file, element, editor);
    if (sqlFile == null) return null;
    DatabaseSqlHelper sqlHelper = ObjectUtils.assertNotNull(DatabaseSqlHelper.getSqlHelper());
    // Plain SQL file: the model is built over the whole file and then narrowed.
    if (!InjectedLanguageManager.getInstance(sqlFile.getProject()).isInjectedFragment(sqlFile)) {
      ScriptModel model = ObjectUtils.assertNotNull(sqlHelper.createScriptModel(sqlFile, false));
      // The editor selection is widened to the statement range so the user sees exactly what runs,
      // and the model is cut down to it.
      final TextRange range = JdbcConsole.getRange(model, selection);
      if (editor != null) {
        editor.getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset());
      }
      return new Info(sqlFile, sqlFile, model.subModel(range), range, (EditorEx)editor);
    }

    // Injected SQL: its document is a window that maps injected offsets to host offsets and back.
    DocumentWindowImpl documentWindow = (DocumentWindowImpl)PsiDocumentManager.getInstance(file.getProject()).getDocument(sqlFile);
    assert documentWindow != null;
    // The host-editor selection is turned into injected-fragment offsets to compare with PSI
    // ranges.
    final TextRange selectionRangeInjected = new TextRange(documentWindow.hostToInjected(selection.getStartOffset()),
                                                           documentWindow.hostToInjected(selection.getEndOffset()));
    Project project = file.getProject();

    // first top-level element touching the selection, and the first one after the selected block
    final PsiElement[] rangeElements = new PsiElement[]{null, null};
    // Stops once both slots are filled. Example: with top-level elements e1 to e4 and a selection
    // touching e2 and e3, slot 0 gets e2, e3 changes nothing, and slot 1 gets e4.
    SqlUtil.processTopLevelElements(sqlFile, new Processor<SqlElement>() {
      @Override
      public boolean process(SqlElement e) {
        TextRange range = e.getTextRange();
        if (range.intersects(selectionRangeInjected)) {
          if (rangeElements[0] == null) rangeElements[0] = e;
        }
        else if (rangeElements[0] != null) {
          rangeElements[1] = e;
        }
        return rangeElements[0] == null || rangeElements[1] == null;
      }
    });
    // Unescaped text of the selected block, so string escapes of the host language are removed
    // before parsing.
    String text = InjectedLanguageUtil.getUnescapedText(sqlFile, rangeElements[0], rangeElements[1]);

    // Offsets are in unescaped-text coordinates. Example: 10 unescaped characters before the first
    // element and a 9-character block give a range of 10 to 19.
    TextRange range = TextRange.from(
      rangeElements[0] == null ? 0 : InjectedLanguageUtil.getUnescapedText(sqlFile, null, rangeElements[0]).length(),
      text.length());

    // The block is parsed as a standalone file in the same SQL dialect, which the script model is
    // then built from.
    SqlFile subFile = (SqlFile)PsiFileFactory.getInstance(project).createFileFromText("a.sql", sqlFile.getSqlLanguage(), text);

    if (editor != null && editor instanceof EditorImpl) {
      // Host selection runs from the first selected element to the start of the next element, or
      // to the fragment's end.
      editor.getSelectionModel().setSelection(
        documentWindow.injectedToHost(rangeElements[0] == null ? 0 : rangeElements[0].getTextRange().getStartOffset()),
        documentWindow.injectedToHost(rangeElements[1] == null ? sqlFile.getTextLength() : rangeElements[1].getTextRange().getStartOffset())
      );
      // Wraps the host editor so later execution works in the fragment's own offsets.
      editor = EditorWindow.create(documentWindow, (EditorImpl)editor, sqlFile);
    }
    return new Info(file, subFile, sqlHelper.createScriptModel(subFile, false), range, (EditorEx)editor);
  }

  @Nullable
  private static SqlFile findSqlFile(PsiFile file, PsiElement element, Editor editor) {
    // An SQL file is used as it is; otherwise the file injected at the caret, or else at the
    // element's start, is looked for without committing documents.
    if (file instanceof SqlFile) return (SqlFile)file;
    int offset = editor != null ? editor.getCaretModel().getOffset() : element.getTextRange().getStartOffset();
    PsiElement elementAtNoCommit = InjectedLanguageUtil.findElementAtNoCommit(file, offset);
    PsiFile psiFile = elementAtNoCommit != null ? elementAtNoCommit.getContainingFile() : null;
    return psiFile instanceof SqlFile ? (SqlFile)psiFile: null;
  }

  /**
   * Editor action that runs the current statements in the attached console or offers a choice of
   * runners.
   */
  public static class RunAction extends DumbAwareAction {
    @Override
    public void update(AnActionEvent e) {
      Editor editor = e.getData(CommonDataKeys.EDITOR);
      PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
      PsiElement targetElement = editor == null || file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
      // Disabled without an element at the caret and inside a console's own editor.
      boolean enabled = targetElement != null && AbstractQueryLanguageConsole.getConsole(e) == null;
      if (enabled) {
        JdbcConsole console = getAttachedConsole(file);
        if (console == null) {
          // With no console attached, any SQL at the caret is enough, since runners are picked
          // later.
          enabled = findSqlFile(file, targetElement, editor) != null;
        }
        else {
          Info info = findScriptModel(file, targetElement, editor);
          // With a console attached, the action is enabled only when there are statements to send
          // it.
          enabled = info != null && info.model.getStatementsCount() > 0;
        }

      }
      e.getPresentation().setEnabled(enabled);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Editor editor = e.getData(CommonDataKeys.EDITOR);
      PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
      PsiElement targetElement = editor == null || file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
      if (targetElement == null) return;

      JdbcConsole console = getAttachedConsole(file);
      if (console == null) {
        // getRunners is an instance method, so a fresh provider supplies the runners for the
        // chooser.
        PersistenceConsoleProvider helper = new JdbcConsoleProvider();
        RunQueryInConsoleIntentionAction.chooseAndRunRunners(
          helper.getRunners(targetElement, editor),
          editor, e);
      }
      else {
        // Runs directly in the attached console without asking which target to use.
        Info info = findScriptModel(file, targetElement, editor);
        if (info != null && console.beforeExecuteQueries(info.model)) {
          console.executeQueries(info.editor, info.model);
        }
      }
    }
  }
}
