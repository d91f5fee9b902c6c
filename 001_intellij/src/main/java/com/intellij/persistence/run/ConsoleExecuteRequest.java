/*
 * Runs a SQL script one statement at a time and mirrors the progress in the source editor: it
 * tracks the current statement by index, refreshes highlighting, scrolls to the statement, and on
 * failure shows an error strip at the bottom of the file editor. The constructor turns the script
 * model into a list of ConsoleQueryInfo entries, either one combined entry or one per statement,
 * and callers step through them with nextQuery and getCurrentQuery. On an error, reportError
 * builds an ErrorNotificationPanel whose links or Alt shortcuts return an ExecutionFeedback, which
 * may hand this same request back to myDataAccessor to go on or retry. The panel is stored on the
 * editor under QL_ERROR_PANEL so later UI updates and hideErrorPanel can find and remove it. UI
 * work runs later on the UI thread through invokeLater, so myQueryIndex, myIgnoreAll and
 * lastUpdateTime are read there after being set by other calls.
 */
package com.intellij.persistence.run;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeTooltipManager;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DerbyDialect;
import com.intellij.persistence.database.dialects.HsqldbDialect;
import com.intellij.persistence.database.dialects.MysqlDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.SqliteDialect;
import com.intellij.persistence.database.dialects.SybaseDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.actions.ScriptProcessAction;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.ui.HintHint;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.intellij.lang.annotations.JdkConstants;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConsoleExecuteRequest implements QueryExecuteRequest {
  /**
   * Editor user-data key that holds the error panel currently attached below the editor, or null
   * when none is shown; hideErrorPanel reads it and handleQueryError sets it.
   */
  public static Key<ErrorNotificationPanel> QL_ERROR_PANEL = Key.create("QL_ERROR_PANEL");

  protected final AdvancedDataAccessor myDataAccessor;
  protected final List<ConsoleQueryInfo> myQueries = new ArrayList<ConsoleQueryInfo>();
  protected final Editor mySourceEditor;
  protected final ScriptModel myScriptModel;
  protected final boolean mySingleQuery;
  /**
   * Starts at -1, so getCurrentQuery returns null until nextQuery has been called once.
   */
  private int myQueryIndex = -1;
  /**
   * Time of the latest onExecuteStarted call in milliseconds; -1 means no call yet, which makes
   * the first start always refresh the UI.
   */
  private long lastUpdateTime = -1L;
  /**
   * Set once the user picks Ignore All; after that, errors neither open a panel nor scroll the
   * editor while more queries remain.
   */
  private boolean myIgnoreAll = false;
  private final Project myProject;

  public ConsoleExecuteRequest(AdvancedDataAccessor dataAccessor, Editor sourceEditor, ScriptModel model, boolean singleQuery, int defaultLimit) {
    myDataAccessor = dataAccessor;
    mySourceEditor = sourceEditor;
    myProject = sourceEditor.getProject();
    myScriptModel = model;
    mySingleQuery = singleQuery;

    // In single mode one entry with index -1 stands for the whole script, and its text is every
    // statement joined by newlines; otherwise there is one entry per statement index, so an empty
    // model gives an empty list.
    if (mySingleQuery) { //single query - its range(script model) will be automatically expanded to script range
      ConsoleQueryInfo queryInfo = new ConsoleQueryInfo(model, -1);
      queryInfo.getQueryConstraints().limit = defaultLimit; //apply default limit
      myQueries.add(queryInfo);
    } else {
      int count = model.getStatementsCount();
      for (int i = 0; i < count; i++) {
        ConsoleQueryInfo queryInfo = new ConsoleQueryInfo(model, i);
        queryInfo.getQueryConstraints().limit = defaultLimit; //apply default limit
        myQueries.add(queryInfo);
      }
    }
  }

  /**
   * Does nothing when no panel is stored for this editor or the editor has no project. The panel
   * is detached and the key cleared only when the file still has a selected file editor; otherwise
   * the key keeps pointing at the panel.
   */
  public static void hideErrorPanel(@NotNull Editor sourceEditor) {
    JComponent errorPanel = QL_ERROR_PANEL.get(sourceEditor);
    if (errorPanel == null || sourceEditor.getProject() == null) {
      return;
    }

    PsiFile file = PsiDocumentManager.getInstance(sourceEditor.getProject()).getPsiFile(sourceEditor.getDocument());
    if (file == null) return;
    FileEditorManager editorManager = FileEditorManager.getInstance(sourceEditor.getProject());
    final FileEditor fileEditor = editorManager.getSelectedEditor(file.getVirtualFile());
    if (fileEditor != null) {
      editorManager.removeBottomComponent(fileEditor, errorPanel);
      QL_ERROR_PANEL.set(sourceEditor, null);
      // Focus goes back to the editor text so typing continues where it was before the panel
      // appeared.
      sourceEditor.getContentComponent().requestFocusInWindow();
    }
  }

  @Nullable
  @Override
  public ConsoleQueryInfo getCurrentQuery() {
    if (myQueryIndex < 0) {
      return null;
    }
    return myQueries.get(myQueryIndex);
  }

  @Override
  public boolean nextQuery() {
    // Advances by one and reports whether a query is left; with three queries the index goes -1,
    // 0, 1, 2 and the fourth call returns false without changing it.
    if (myQueryIndex >= myQueries.size() - 1) {
      return false;
    }
    myQueryIndex++;
    return true;
  }

  @Override
  public void onExecuteStarted(@NotNull QueryExecuteRequest.QueryInfo query) {
    //queries may be executed too frequently and this method may be called again and again
    //this is not good for editor's refresh - I think refresh more than K times is NOT needed (there's mo point to show moving results)
    //so we use this update interval to decide if we need to refresh the editor (highlight)
    final ConsoleQueryInfo queryInfo = (ConsoleQueryInfo)query;
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        // Runs on the UI thread after lastUpdateTime has already been set below, so the gap is
        // measured from the latest start. The last query always refreshes so the final state is
        // shown even when starts arrive faster than every 100 ms.
        if (myQueryIndex == myQueries.size() - 1 || lastUpdateTime < 0 || System.currentTimeMillis() - lastUpdateTime > 100) { //100 millis between updates
          updateConsoleUI(queryInfo, false);
        }
      }
    });
    // Recorded on the calling thread right after scheduling, so a burst of starts keeps pushing
    // the time forward.
    lastUpdateTime = System.currentTimeMillis();
  }

  /**
   * Any open error panel is removed first, so a new start or error never leaves an old panel in
   * place. Scrolling happens only when several queries run, since a single query has no other
   * statement to jump to.
   */
  private void updateConsoleUI(@Nullable ConsoleQueryInfo queryInfo, boolean scrollToQuery) {
    closeErrorPanel();
    if (queryInfo != null) {
      if (myQueries.size() > 1) { //several queries run
        TextRange range = queryInfo.getRange();
        if (range != null && scrollToQuery) { //a query may have no range
          scrollToRange(range); //jump to current query
        }
      }
    }
    updateHighlighting();
  }

  @Override
  public void onExecuteEnded(@NotNull QueryExecuteRequest.QueryInfo query, QueryExecuteRequest.QueryStatistics statistics) {
  }

  @Override
  public void reportError(@NotNull final Throwable error) {
    // The current query is read now, on the calling thread, so the runnable reports the query that
    // failed even if the index moves before it runs.
    final ConsoleQueryInfo query = getCurrentQuery();
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        // After Ignore All the editor is refreshed but not scrolled, so the caret is not dragged
        // from statement to statement on each ignored error.
        updateConsoleUI(query, !myIgnoreAll);
        if (query == null) {
          // No current query means the error happened before any statement was selected, so it can
          // only be logged.
          AbstractQueryLanguageConsole.LOG.error(error);
          return;
        }
        boolean hasMoreQueries = myQueryIndex < myQueries.size() - 1;
        // On the last query there is nothing to continue, so the panel is shown without a feedback
        // listener and thus only with Details, Settings and Close links.
        if (!hasMoreQueries) { //all queries are over
          handleQueryError(query, error, null); //simply show error balloon
        } else { //more queries there
          if (myIgnoreAll) {
            // With Ignore All in effect, the error is skipped silently and the request is
            // submitted again to go on with the remaining queries.
            myDataAccessor.executeRequest(ConsoleExecuteRequest.this, new ActionCallback());
          } else {
            handleQueryError(query, error, new ParameterizedRunnable<ExecutionFeedback>() {
              @Override
              public void run(ConsoleExecuteRequest.ExecutionFeedback fb) {
                closeErrorPanel();
                // The cases fall through on purpose: RETRY steps the index back and then shares
                // the resubmit with CONTINUE and IGNORE_ALL, and each of them ends at STOP's
                // break. STOP only closes the panel. Adding a break, or code between the cases,
                // changes which choices resubmit the request.
                switch (fb) {
                  case RETRY:
                    myQueryIndex--; //decrement index - this query will be re-run
                  case CONTINUE:
                  case IGNORE_ALL:  //don't write any additional code here!
                    if (fb == ExecutionFeedback.IGNORE_ALL) { //the only difference with simple CONTINUE
                      myIgnoreAll = true;
                    }
                    myDataAccessor.executeRequest(ConsoleExecuteRequest.this, new ActionCallback()); //run next query (or again current on RETRY)
                  case STOP: break; //just a shortcut
                }
              }
            });
          }
        }
      }
    });
  }

  public void closeErrorPanel() {
    hideErrorPanel(mySourceEditor);
  }

  public enum ExecutionFeedback {
    STOP,      //close error panel, do nothing more
    CONTINUE,  //close error panel, re-run next query
    IGNORE_ALL,//close error panel, re-run all subsequent query, ignoring errors.
    RETRY,     //close error panel, re-run current query
  }

  private void handleQueryError(@NotNull ConsoleQueryInfo queryInfo, @NotNull Throwable error, @Nullable ParameterizedRunnable<ExecutionFeedback> feedbackListener) {
    // Without a feedback listener the panel only informs, so the user setting can suppress it.
    // With a listener the panel is always wanted, because execution waits for the user's choice.
    if (feedbackListener == null && !DatabaseSettings.getSettings().isShowErrorInEditor()) return; //error and no feedback => user doesn't want errors to be shown => we have nothing to display

    // A hidden editor content component, as in headless runs, gets no panel at all.
    if (!mySourceEditor.getContentComponent().isShowing()) return;

    PsiFile file = PsiDocumentManager.getInstance(myProject).getPsiFile(mySourceEditor.getDocument());
    if (file == null) return;
    FileEditorManager editorManager = FileEditorManager.getInstance(myProject);
    FileEditor fileEditor = editorManager.getSelectedEditor(file.getVirtualFile());
    if (fileEditor != null) {
      ErrorNotificationPanel errorPanel = new ErrorNotificationPanel(mySourceEditor, queryInfo, error, feedbackListener);
      editorManager.addBottomComponent(fileEditor, errorPanel);
      QL_ERROR_PANEL.set(mySourceEditor, errorPanel);
      mySourceEditor.getContentComponent().requestFocusInWindow();

      // After the panel is shown, the caret is moved to the error spot when the database reports
      // one. The position found in the message is relative to the query text, so the query's start
      // offset in the editor is added.
      TextRange queryRange = queryInfo.getRange();
      SqlLanguageDialect dialect = DbSqlUtil.getSqlDialect(file);
      DatabaseDialect databaseDialect = dialect != null ? dialect.getDatabaseDialect() : null;
      if (queryRange != null && databaseDialect != null) {
        //parse the exception message to get some positioning information
        int position = getOffsetFromErrorMessage(databaseDialect, StringUtil.notNullize(error.getMessage()), queryInfo.getQueryText());
        // A position of 0, which comes back when nothing is recognized, still places the caret at
        // the start of the query; only -1 skips the scroll.
        int offset = position >= 0 ? position + queryRange.getStartOffset() : -1;
        if (offset > -1) {
          scrollToRange(TextRange.create(offset, offset));
        }
      }
    }
  }

  /**
   * Picks a message pattern per known dialect and returns a 0-based offset into queryText, or -1
   * when a "near" text cannot be found. Unknown dialects get 0. Each call passes group numbers for
   * the near text, line and column, with -1 when the pattern has no such group.
   */
  private static int getOffsetFromErrorMessage(@NotNull DatabaseDialect dialect, @NotNull String message, @NotNull String queryText) {
    if (dialect == PostgresqlDialect.INSTANCE) {
      // PostgreSQL reports a 1-based character position at the end of the message, so only the
      // column group is used.
      return getOffsetFromMessageImpl("\\bPosition: (\\d+)\\z", -1, -1, 1, message, queryText);
    }
    if (dialect == MysqlDialect.INSTANCE) {
      return getOffsetFromMessageImpl("\\bnear '([^']*)' at line (\\d+)\\z", 1, 2, -1, message, queryText);
    }
    if (dialect == TsqlDialect.INSTANCE || dialect == SybaseDialect.INSTANCE) {
      return getOffsetFromMessageImpl("\\bnear '([^']*)'\\.\\z", 1, -1, -1, message, queryText);
    }
    if (dialect == SqliteDialect.INSTANCE) {
      return getOffsetFromMessageImpl("\\bnear \"([^\"]*)\":", 1, -1, -1, message, queryText);
    }
    if (dialect == DerbyDialect.INSTANCE) {
      // Derby gives line and column, so the result is an exact offset without searching for text.
      return getOffsetFromMessageImpl("\\bat line (\\d+), column (\\d+)\\.\\z", -1, 1, 2, message, queryText);
    }
    if (dialect == HsqldbDialect.INSTANCE) {
      return getOffsetFromMessageImpl(": (.*) : line: (\\d+)\\z", 1, 2, -1, message, queryText);
    }
    return 0;
  }

  /**
   * A message that does not match the pattern gives 0, meaning the start of the query, not -1.
   */
  private static int getOffsetFromMessageImpl(@NotNull @RegExp String pattern, int groupNear, int groupLine, int groupColumn, @NotNull String message, @NotNull String queryText) {
    Matcher matcher = Pattern.compile(pattern).matcher(message);
    if (matcher.find()) {
      return getOffsetFromMessageImpl(queryText, groupNear > 0 ? matcher.group(groupNear) : null, groupLine > 0 ? matcher.group(groupLine) : null, groupColumn > 0 ? matcher.group(groupColumn) : null);
    }
    return 0;
  }

  private static int getOffsetFromMessageImpl(@NotNull String queryText, @Nullable String near, @Nullable String strLine, @Nullable String strColumn) {
    // A group that is missing or not numeric turns into -1.
    int line = strLine == null ? -1 : StringUtil.parseInt(strLine, -1);
    int column = strColumn == null ? -1 : StringUtil.parseInt(strColumn, -1);
    // With no usable line, the column is taken as a 1-based offset into the whole text, for
    // example Position 15 gives 14, and no column gives -1. With a line, lineColToOffset converts
    // the 1-based line and column, using column 0 when none is given.
    int offset = strLine == null || line == -1 ? column < 0 ? -1 : column - 1 : StringUtil.lineColToOffset(queryText, line - 1, column < 0 ? 0 : column - 1);
    if (line > -1 && column > -1) {
      return offset; //exact position
    }
    // return offset of the first "near" subtext found AFTER known position (exactly or not)
    return near == null ? offset : StringUtil.indexOfIgnoreCase(queryText, near, offset < 0 ? 0 : offset);
  }

  /**
   * The caret goes to the range's end offset, not its start. Animation is turned off so the jump
   * is immediate, and the finally block turns it back on even if scrolling throws.
   */
  private void scrollToRange(@NotNull TextRange range) {
    if (mySourceEditor.getContentComponent().isShowing()) { //it may be HEADLESS
      int offset = range.getEndOffset();
      mySourceEditor.getCaretModel().moveToOffset(offset);
      ScrollingModel scrollingModel = mySourceEditor.getScrollingModel();
      scrollingModel.disableAnimation();
      try {
        scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE);
      }
      finally {
        scrollingModel.enableAnimation();
      }
      // An empty selection at the caret clears any previous selection, so the error spot stays
      // plain.
      mySourceEditor.getSelectionModel().setSelection(offset, offset);
    }
  }

  private void updateHighlighting() {
    // Restarting the code analyzer for the file repaints highlighting. Disposed projects or
    // editors are skipped, since these calls can arrive through invokeLater after the editor has
    // closed.
    if (!myProject.isDisposed() && !mySourceEditor.isDisposed()) {
      PsiFile file = PsiDocumentManager.getInstance(myProject).getPsiFile(mySourceEditor.getDocument());
      if (file != null) {
        DaemonCodeAnalyzerEx.getInstanceEx(myProject).restart(file);
      }
    }
  }

  /**
   * Describes one query to run: its index in the script model, or -1 for the combined script, its
   * text computed once in the constructor, and mutable constraints such as the row limit set by
   * the outer constructor.
   */
  protected static class ConsoleQueryInfo implements QueryExecuteRequest.QueryInfo {
    private final ScriptModel myModel;
    private final int myIndex;
    private final QueryExecuteRequest.QueryConstraints myConstraints = new QueryExecuteRequest.QueryConstraints();
    private String myText;

    public ConsoleQueryInfo(ScriptModel model, int index) {
      myModel = model;
      myIndex = index;
      if (myIndex < 0) {
        myText = makeCombinedQuery(myModel);
      } else {
        // Statement text is taken with a condition that is always false, the same way
        // makeCombinedQuery reads each statement.
        myText = myModel.getStatementText(myIndex, Conditions.alwaysFalse());
      }
    }

    @Override
    public int getQueryIndex() {
      return myIndex;
    }

    @NotNull
    @Override
    public String getQueryText() {
      return myText;
    }

    @NotNull
    @Override
    public QueryExecuteRequest.QueryConstraints getQueryConstraints() {
      return myConstraints;
    }

    /**
     * Returns the query's range in the editor document, or null when it cannot be determined.
     */
    @Nullable
    public TextRange getRange() {
      if (myIndex < 0) {
        // A delegating model covers only part of a larger document, so for the combined query its
        // whole range in that document is returned.
        if (myModel instanceof DelegatingScriptModel) {
          return ((DelegatingScriptModel)myModel).getRangeInDelegate();
        }
        if (myModel.getStatementsCount() == 0) return null;
        // Otherwise the combined query spans from the first statement's start to the last
        // statement's end, including any text between them.
        return new TextRange(myModel.getStatementRange(0).getStartOffset(), myModel.getStatementRange(myModel.getStatementsCount() - 1).getEndOffset());
      }

      if (myModel instanceof DelegatingScriptModel) {
        TextRange statementRange = myModel.getStatementRange(myIndex);
        TextRange ownerRange = ((DelegatingScriptModel)myModel).getRangeInDelegate();
        // Statement ranges of a delegating model are relative to its own text, so they are shifted
        // by the start of its range; with the range starting at 100, a statement at 5..20 becomes
        // 105..120.
        return new TextRange(ownerRange.getStartOffset() + statementRange.getStartOffset(), ownerRange.getStartOffset() + statementRange.getEndOffset());
      }
      if (myIndex >= myModel.getStatementsCount()) return null;
      return myModel.getStatementRange(myIndex);
    }
  }

  /**
   * Error strip placed below the file editor. It shows the trimmed error message as HTML with
   * links, and in scripting mode also binds Alt shortcuts on the editor while it is visible.
   */
  public class ErrorNotificationPanel extends JPanel {
    private final Editor mySourceEditor;
    private final JEditorPane myMessagePane;
    private final ParameterizedRunnable<ExecutionFeedback> myFeedbackListener;
    private final List<AnAction> myScriptActions = new ArrayList<AnAction>();

    ErrorNotificationPanel(Editor sourceEditor, final ConsoleQueryInfo queryInfo, final Throwable error, ParameterizedRunnable<ExecutionFeedback> feedbackListener) {
      super(new BorderLayout());
      myFeedbackListener = feedbackListener;
      setBorder(BorderFactory.createEmptyBorder(3, 15, 3, 15));
      mySourceEditor = sourceEditor;

      StringBuilder sb = new StringBuilder();
      sb.append("<html><head><style type=\"text/css\">a:link {text-decoration:none;}</style></head><body>");
      sb.append("<font face=\"verdana\"><table width=\"100%\"><tr valign=\"top\"><td>");
      String errorMessage = getNormalizedMessage(error);

      Font font = IdeTooltipManager.getInstance().getTextFont(true);
      FontMetrics fm = mySourceEditor.getContentComponent().getFontMetrics(font);
      // A message wider than three quarters of the editor counts as long, which changes how the
      // links are laid out.
      boolean longMessage = SwingUtilities.computeStringWidth(fm, errorMessage) > mySourceEditor.getContentComponent().getWidth() * 3 / 4;

      sb.append(StringUtil.escapeXml(errorMessage));
      sb.append("</td>");

      HyperlinkListener hyperlinkListener;
      // Without a listener, nothing waits for an answer, so only Details, Settings and Close are
      // offered.
      if (myFeedbackListener == null) { //no scripting support - default feedback listener will be used
        sb.append("<td align=\"right\"><a style=\"text-decoration:none;\" href=\"details\">Details</a></td>");
        addIconLink(sb, "config", "/general/settings.png", "Settings", AllIcons.General.Settings, longMessage);
        addIconLink(sb, "close", "/actions/cross.png", "Close (Esc)", AllIcons.Actions.Cross, longMessage);

        hyperlinkListener = new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              if ("config".equals(e.getDescription())) {
                ShowSettingsUtilImpl.showSettingsDialog(null, "database.main", "");
              }
              else if ("close".equals(e.getDescription())) {
                closeErrorPanel();
              }
              else {
                Messages.showIdeaMessageDialog(null, ExceptionUtil.getThrowableText(error, "com.intellij."), "Query Error",
                                               new String[]{CommonBundle.getOkButtonText()}, 0, Messages.getErrorIcon(), null);
              }
            }
          }
        };
      } else { //scripting error handling
        // For a long message the close icon stays on the first row and the four choices move to a
        // second row, aligned left, so they are not squeezed beside the text.
        if (longMessage) {
          addIconLink(sb, "close", "/actions/cross.png", "Close (Esc)", AllIcons.Actions.Cross, true);
          sb.append("</tr><tr>");
        }
        sb.append("<td align=\"").append(longMessage ? "left" : "right").append("\"><nobr>");
        sb.append("<a style=\"text-decoration:none;\" href=\"retry\"><span style=\"text-decoration:underline;\">R</span>etry</a>");
        sb.append("&nbsp;&nbsp; <a style=\"text-decoration:none;\" href=\"ignore\"><span style=\"text-decoration:underline;\">I</span>gnore</a>");
        sb.append("&nbsp;&nbsp; <a style=\"text-decoration:none;\" href=\"ignore_all\">Ignore <span style=\"text-decoration:underline;\">A</span>ll</a>");
        sb.append("&nbsp;&nbsp; <a style=\"text-decoration:none;\" href=\"stop\"><span style=\"text-decoration:underline;\">S</span>top</a>");
        sb.append("</nobr></td>");
        if (!longMessage) {
          addIconLink(sb, "close", "/actions/cross.png", "Close (Esc)", AllIcons.Actions.Cross, false);
        }

        hyperlinkListener = new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
              return;
            }
            if ("retry".equals(e.getDescription())) {
              myFeedbackListener.run(ExecutionFeedback.RETRY);
            }
            else if ("ignore".equals(e.getDescription())) {
              myFeedbackListener.run(ExecutionFeedback.CONTINUE);
            }
            else if ("ignore_all".equals(e.getDescription())) {
              myFeedbackListener.run(ExecutionFeedback.IGNORE_ALL);
            }
            else if ("stop".equals(e.getDescription())) {
              myFeedbackListener.run(ExecutionFeedback.STOP);
            }
            else if ("close".equals(e.getDescription())) {
              closeErrorPanel();
            }
          }
        };
      }
      sb.append("</tr></table></font></body>");

      // The pane's text background and border color both use this panel's error background, so the
      // HTML blends into the strip.
      myMessagePane = IdeTooltipManager.initPane(sb.toString(), new HintHint().setAwtTooltip(false).setTextBg(getBackground()).setBorderColor(getBackground()).setBorderInsets(new Insets(0,0,0,0)), null);
      myMessagePane.setBorder(null);

      myMessagePane.addHyperlinkListener(hyperlinkListener);
      myMessagePane.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // A double click anywhere in the message moves the caret to the failed query's range and
          // refreshes highlighting.
          if (e.getClickCount() == 2) { //double-click leads to error position
            TextRange range = queryInfo.getRange();
            if (range != null) {
              scrollToRange(range);
              mySourceEditor.getContentComponent().requestFocusInWindow();
              updateHighlighting();
            }
          }
        }
      });

      add(myMessagePane, BorderLayout.CENTER);
      // Shortcuts are bound only while the panel is showing. Hiding unbinds them and clears the
      // list, so each show starts from an empty list and bindings do not pile up.
      new UiNotifyConnector(this, new Activatable() {
        @Override
        public void showNotify() {
          if (myFeedbackListener != null) {
            // Alt+R, Alt+I, Alt+A and Alt+S match the underlined letters of the Retry, Ignore,
            // Ignore All and Stop links.
            addScriptAction(new ScriptProcessAction.Retry(), KeyEvent.VK_R, KeyEvent.ALT_DOWN_MASK);
            addScriptAction(new ScriptProcessAction.Ignore(), KeyEvent.VK_I, KeyEvent.ALT_DOWN_MASK);
            addScriptAction(new ScriptProcessAction.IgnoreAll(), KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK);
            addScriptAction(new ScriptProcessAction.Stop(), KeyEvent.VK_S, KeyEvent.ALT_DOWN_MASK);
          }
        }

        @Override
        public void hideNotify() {
          for (AnAction action : myScriptActions) {
            action.unregisterCustomShortcutSet(mySourceEditor.getContentComponent());
          }
          myScriptActions.clear();
        }
      });
    }

    private void addScriptAction(AnAction action, int keyCode, @JdkConstants.InputEventMask int mask) {
      // The shortcut is bound on the editor's content component, not the panel, so it works while
      // focus stays in the editor text.
      action.registerCustomShortcutSet(keyCode, mask, mySourceEditor.getContentComponent());
      myScriptActions.add(action);
    }

    @Override
    public Color getBackground() {
      return MessageType.ERROR.getPopupBackground();
    }

    /**
     * A zero minimum size lets the layout shrink the strip instead of squeezing the editor when
     * space is tight.
     */
    @Override
    public Dimension getMinimumSize() {
      return new Dimension(0, 0);
    }

    @Nullable
    public ParameterizedRunnable<ExecutionFeedback> getFeedbackListener() {
      return myFeedbackListener;
    }
  }

  /**
   * Appends one right-aligned table cell with an image link whose href is the command the
   * hyperlink listener checks. The image gets the real icon's size, and its src is the resource
   * URL found next to AllIcons. Long messages align the icon to the top of the row, others to the
   * middle.
   */
  protected void addIconLink(StringBuilder sb, String command, String icon, String tooltip, Icon realIcon, boolean longMessage) {
    String imgURL = "";
    try {
      URL resource = AllIcons.class.getResource(icon);
      imgURL = resource != null ? resource.toURI().toURL().toExternalForm() : null;
    }
    catch (Exception e) { /* ignore */}
    sb.append("<td width=\"20\" height=\"").append(realIcon.getIconHeight()).append("\" align=\"right\" valign=\"").append(longMessage ? "top" : "middle").append("\">");
    sb.append("<a href=\"").append(command)
                    .append("\"><img alt=\"").append(tooltip).append("\" hspace=\"0\" vspace=\"0\" border=\"0\" width=\"")
                    .append(realIcon.getIconWidth()).append("\" height=\"").append(realIcon.getIconHeight()).append("\" src=\"");
    sb.append(imgURL).append("\"></a></td>");
  }

  /**
   * Joins the texts of all statements with newlines and skips empty ones; statements "a", "" and
   * "b" give "a\nb", and a model with no statements gives an empty string.
   */
  protected static String makeCombinedQuery(ScriptModel model) {
    String delimiter = "\n";
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    int len = model.getStatementsCount();
    for (int i = 0; i < len; i++) {
      String query = model.getStatementText(i, Conditions.alwaysFalse());
      if (!StringUtil.isEmpty(query)) {
        if (first) first = false;
        else sb.append(delimiter);
        sb.append(query);
      }
    }
    return sb.toString();
  }

  /**
   * Shows only the part of the message before the first stack trace line ("\n\tat "), then
   * shortens it to 1024 characters; a null message becomes an empty string.
   */
  private static String getNormalizedMessage(Throwable error) {
    String sourceMessage = StringUtil.notNullize(error.getMessage());
    int divPos = sourceMessage.indexOf("\n\tat "); //exception stack trace
    if (divPos != -1) {
      sourceMessage = sourceMessage.substring(0, divPos);
    }
    return StringUtil.trimLog(sourceMessage, 1024);
  }
}
