/*
 * Shows a resizable popup with the selected result-table cells rendered as HTML. It is bound to
 * the shortcut of "QuickJavaDoc", and pressing it again while the popup is open toggles between a
 * value view and a transposed row view. For a JdbcEngine loader with one selected row,
 * buildQueries derives SELECT statements from the table's foreign and exported keys. runQueries
 * then runs them on a pooled thread, and the first row of each is appended to the popup text on
 * the Swing thread. The current popup, row, queries, fetched results and view mode are kept in the
 * handler and reset by cleanup when the popup closes.
 */
package com.intellij.persistence.run.ui;

import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.ide.DataManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroupUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.DimensionService;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.editor.OpenTableFileDescriptor;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.database.vfs.DatabaseVirtualFileSystem;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.actions.CopyAction;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.persistence.run.extract.HtmlValuesExtractor;
import com.intellij.ui.ColoredListCellRendererWrapper;
import com.intellij.ui.ErrorLabel;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.ui.popup.list.ListPopupImpl;
import com.intellij.ui.popup.list.PopupListElementRenderer;
import com.intellij.ui.table.TableView;

import icons.DatabaseIcons;

import java.awt.Dimension;
import java.awt.Insets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.View;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueHintHandler {
  /**
   * Key under which DimensionService keeps the transposed popup size per project;
   * storeTransposedViewSize writes it and restoreTransposedViewSize reads it.
   */
  @NonNls private static final String TRANGSPOSED_VIEW_DIMENSION_KEY = ValueHintHandler.class + "#Transposed";

  private final TableResultPanel myResultPanel;
  /**
   * Null while no popup is open, because cleanup clears it from the popup's close listener; the
   * selection listener and ValuePopupAction test it to decide between refreshing the open popup
   * and creating one.
   */
  private JBPopup myCurrentPopup;

  /**
   * Queries built for myCurrentRow; buildAndRunQueries compares them with QueryInfo.equals, which
   * looks only at the query text, to decide whether a selection change needs a new fetch.
   */
  private List<QueryInfo> myQueries = new ArrayList<QueryInfo>();
  /**
   * Volatile because the pooled thread in runQueries reads it to abandon work once the selection
   * has moved to another model row; -1 means no row has queries.
   */
  private volatile int myCurrentRow = -1;
  /**
   * HTML of the related rows, appended after the cell value; empty until runQueries finishes for
   * the current row.
   */
  private String myCurrentResults = "";
  /**
   * Flipped by each repeated ValuePopupAction while the popup is open and reset to false by
   * cleanup, so every new popup starts in the value view.
   */
  private boolean myTransposedViewMode;

  /**
   * Puts the popup action on the table under the shortcut set of "QuickJavaDoc", and listens to
   * row and column selection so the open popup follows the selection.
   */
  public ValueHintHandler(TableResultPanel resultPanel, 
                          final Disposable disposable) {
    myResultPanel = resultPanel;
    final TableView<TabularDataHandler.Row> table = myResultPanel.getTable();
    final ActionManager actionManager = ActionManager.getInstance();
    new ValuePopupAction(disposable).registerCustomShortcutSet(actionManager.getAction("QuickJavaDoc").getShortcutSet(), table);
    ListSelectionListener selectionListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Selection changes made while the panel's "byMouseEvent" client property is TRUE are
        // ignored.
        if (myResultPanel.getClientProperty("byMouseEvent") == Boolean.TRUE) return;
        if (myCurrentPopup == null || !myCurrentPopup.isVisible()) return;
        String value = getValue(table.getSelectedColumns(), table.getSelectedRows());
        // The value is computed before this call, but myCurrentResults is read after it, so when
        // the row changed the old related data is dropped at once and the new results arrive later
        // through runQueries.
        buildAndRunQueries();
        updateValue(value + myCurrentResults);
      }
    };

    // Both models are needed because moving to another column of the same row changes only the
    // column model's selection.
    table.getSelectionModel().addListSelectionListener(selectionListener);
    table.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
  }

  private void updateValue(String value) {
    // Relies on the popup content being the scroll pane built by createContent with the
    // JEditorPane as its viewport view; the casts fail otherwise.
    JScrollPane scrollPane = (JScrollPane)((AbstractPopup)myCurrentPopup).getComponent();
    JEditorPane editorPane = (JEditorPane)scrollPane.getViewport().getView();
    editorPane.setText(value);
    // Moving the caret to 0 scrolls back to the top after each text change.
    editorPane.setCaretPosition(0);

    // In transposed mode a stored size may be applied; otherwise pack(true, true) refits the popup
    // to the new text in both width and height.
    boolean sizeSet = restoreTransposedViewSize(editorPane, scrollPane);
    if (!sizeSet) {
      myCurrentPopup.pack(true, true);
    }
  }

  private void buildAndRunQueries() {
    // The related-data queries need the JDBC connection of a JdbcEngine, so other loaders show
    // only the cell value.
    if (!(myResultPanel.getDataLoader() instanceof JdbcEngine)) {
      return;
    }
    // View rows are converted with toModel, so myCurrentRow and buildQueries index the panel's
    // rows in model order.
    int[] row = myResultPanel.toModel(myResultPanel.getTable().getSelectedRows(), true);
    DatabaseTableLongInfo databaseTable = myResultPanel.getDatabaseTable();
    // Because && binds tighter than ||, the state is reset when the selection is not one row, when
    // the table is unknown, or when the table has neither exported nor foreign keys; this keeps
    // stale results from staying appended.
    if (row.length != 1 || databaseTable == null ||
        databaseTable.getExportedKeys().isEmpty() && databaseTable.getForeignKeys().isEmpty()) {
      myCurrentRow = -1;
      myCurrentResults = "";
      myQueries.clear();
      return;
    }

    int selectedRow = row[0];
    ArrayList<QueryInfo> newQueries = buildQueries(myResultPanel, selectedRow, null);
    // Queries are rerun when the row or the statements differ. Selecting model row 3 and then row
    // 5 resets the results and starts runQueries for row 5, while selecting another cell of row 5
    // keeps the fetched results.
    if (!myQueries.equals(newQueries) || myCurrentRow != selectedRow) {
      myCurrentRow = selectedRow;
      myCurrentResults = "";
      myQueries.clear();
      myQueries.addAll(newQueries);
      runQueries(selectedRow);
    }
  }

  /**
   * foreignOnly null takes both kinds of key, TRUE only the table's foreign keys and FALSE only
   * its exported keys. Queries are keyed by statement text in a LinkedHashMap, so keys that yield
   * the same SELECT merge into one QueryInfo whose keysAndColumns lists each key with its columns,
   * separated by "<br>", in first-seen order.
   */
  public static ArrayList<QueryInfo> buildQueries(TableResultPanel resultPanel,
                                                  final int selectedRow,
                                                  @Nullable Boolean foreignOnly) {
    DatabaseTableLongInfo databaseTable = resultPanel.getDatabaseTable();
    Map<String, QueryInfo> queries = new LinkedHashMap<String, QueryInfo>();
    // Reused for every key and cleared after each; it gathers the selected row's values in key
    // column order.
    List<Object> values = new ArrayList<Object>();
    TabularDataHandler.Row selectedTableRow = resultPanel.getRows().get(selectedRow);
    DatabaseDialect dialect = resultPanel.getDatabaseDialect();
    List<? extends DatabaseForeignKeyInfo> foreignKeys =
      Boolean.FALSE.equals(foreignOnly) ? Collections.<DatabaseForeignKeyInfo>emptyList() : databaseTable.getForeignKeys();
    l1:
    for (DatabaseForeignKeyInfo key : foreignKeys) {
      DatabaseTableLongInfo table = key.getRefTable();
      if (table == null) continue;
      String[] refColumnNames = key.getRefColumnNames();
      for (String name : key.getColumnNames()) {
        TabularDataHandler.Column c = findColumn(resultPanel, name);
        // A key whose column is absent from the result set is skipped, and the values already
        // gathered for it are discarded so they do not leak into the next key.
        if (c == null) {
          values.clear();
          continue l1;
        }
        values.add(selectedTableRow.values[c.columnNum]);
      }
      String query =
        DbImplUtil.createSelectAllQuery(table, dialect, 2, Arrays.asList(refColumnNames), values).getStatement();
      QueryInfo info = queries.get(query);
      if (info == null) {
        // values.toArray() takes a snapshot because the list is cleared below; the column names
        // and values are kept for navigation.
        queries.put(query, info = new QueryInfo(query, table, false, refColumnNames, values.toArray()));
      }
      else {
        info.keysAndColumns += "<br>";
      }
      info.keysAndColumns += key.getName() +
                             "(" +
                             StringUtil.join(key.getColumnNames(), ", ") +
                             ")";
      values.clear();
    }
    List<? extends DatabaseTableKeyInfo> exportedKeys =
      Boolean.TRUE.equals(foreignOnly) ? Collections.<DatabaseTableKeyInfo>emptyList() : databaseTable.getExportedKeys();
    l2:
    for (DatabaseTableKeyInfo key : exportedKeys) {
      DatabaseTableLongInfo table = key.getTable();
      if (table == null || table.getName() == null) continue;
      String[] refColumnNames = key.getColumnNames();
      for (String name : databaseTable.getPrimaryKey().getColumnNames()) {
        TabularDataHandler.Column c = findColumn(resultPanel, name);
        if (c == null) continue l2;
        values.add(selectedTableRow.values[c.columnNum]);
      }
      String query =
        DbImplUtil.createSelectAllQuery(table, dialect, 1, Arrays.asList(refColumnNames), values).getStatement();
      QueryInfo info = queries.get(query);
      if (info == null) {
        queries.put(query, info = new QueryInfo(query, table, true, refColumnNames, values.toArray()));
      }
      else {
        info.keysAndColumns += "<br>";
      }
      info.keysAndColumns += key.getName() +
                             "(" +
                             StringUtil.join(key.getColumnNames(), ", ") +
                             ")";
      values.clear();
    }
    // Foreign-key queries come before exported ones, in the order they were first seen.
    return new ArrayList<QueryInfo>(queries.values());
  }

  private void runQueries(final int selectedRow) {
    if (myQueries.isEmpty()) return;
    // Iterates a copy because the UI thread may clear and refill myQueries while the pooled thread
    // runs.
    final List<QueryInfo> queries = new ArrayList<QueryInfo>(myQueries);
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        Connection con = ((JdbcEngine)myResultPanel.getDataLoader()).getConnectionSafe();
        // Without a connection nothing is fetched and the popup keeps only the cell value.
        if (con == null) {
          return;
        }
        for (QueryInfo info : queries) {
          // Checked before and after each query, since a query can take a while and a newer
          // selection makes its result obsolete.
          if (selectedRow != myCurrentRow) return;
          int length = sb.length();
          // Appends at most one row as text to sb; comparing the length afterwards shows whether
          // the query produced anything.
          DbImplUtil.tryLoadFirstNRows(con, info.query, sb, 1);
          if (selectedRow != myCurrentRow) return;
          if (sb.length() != length) {
            // Foreign-key queries are titled "Referenced" and exported ones "First referencing",
            // since only one referencing row is loaded.
            String title = !info.exported ? "Referenced " + info.table.getName() 
                                          : "First referencing "+ info.table.getName();
            // The heading and key list are inserted in front of that query's own output, so each
            // block reads title, keys, then the row.
            sb.insert(length, "<br><b>" + title + ":</b>" + "<br>" + info.keysAndColumns);
          }
        }
        if (sb.length() == 0) return;
        // The leading <br> separates the related data from the cell value it is appended to.
        sb.insert(0, "<br>");
        final String newValue = sb.toString();
        // Swing components are touched only on the event dispatch thread; the row is checked again
        // because the selection may change between posting and running.
        SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
           if (selectedRow != myCurrentRow) return;
           myCurrentResults = newValue;
           // The cell value is rebuilt from the current selection instead of being captured, so
           // column changes made meanwhile are reflected.
           String value = getValue(myResultPanel.getTable().getSelectedColumns(), myResultPanel.getTable().getSelectedRows());
           updateValue(value + myCurrentResults);
         }
        });
      }
    });
  }

  private String getValue(int[] column, int[] row) {
    // One selected column and one selected row sum to 2; such a selection outside transposed mode
    // is shown as plain text through getHtmlValue.
    boolean singleValue = column.length + row.length == 2;
    if (singleValue && !myTransposedViewMode) {
      DefaultValuesExtractor extractor = TableResultPanel.getSingleValueExtractor();
      return getHtmlValue(CopyAction.extractSelectedValues(myResultPanel, extractor).toString());
    }

    // Other selections, and every selection in transposed mode, are rendered as an HTML table with
    // column names and without row numbers.
    DefaultValuesExtractor extractor = 
      myTransposedViewMode ? new HtmlValuesExtractor.Transposed(myResultPanel.getConverter())
                           : new HtmlValuesExtractor(myResultPanel.getConverter());
    // In transposed mode every column is shown. With a column count of 4, newIndexArray(1, 4)
    // gives {0, 1, 2, 3}, which toModel maps to model columns.
    column = myResultPanel.toModel(myTransposedViewMode? newIndexArray(1, myResultPanel.getTableModel().getColumnCount()) : column, false);

    ((HtmlValuesExtractor)extractor).setDisplayMode(true);
    extractor.setIncludeColumnNames(true);
    extractor.setIncludeRowNumbers(false);
    return HtmlValuesExtractor.insertStyleHeader(
      CopyAction.extractValues(myResultPanel, extractor, CopyAction.getSelectedRows(myResultPanel), column)).toString();
  }

  /**
   * Returns to - from + 1 entries filled with 0, 1, 2 and so on; for example newIndexArray(1, 3)
   * gives {0, 1, 2}.
   */
  public static int[] newIndexArray(int from, int to) {
    int[] ints = new int[to-from+1];
    for (int idx = ints.length -1;idx >= 0; idx--) ints[idx] = idx;
    return ints;
  }

  /**
   * Returns the first panel column whose name equals the given one, or null, which buildQueries
   * treats as a reason to skip the key.
   */
  public static TabularDataHandler.Column findColumn(TableResultPanel resultPanel, String name) {
    for (TabularDataHandler.Column c : resultPanel.getColumns()) {
      if (Comparing.strEqual(name, c.name)) return c;
    }
    return null;
  }

  /**
   * Wraps the text in pre and code tags after the style header, passing each line through
   * JDOMUtil.legalizeText and ending it with <br>. StringTokenizer skips empty tokens, so blank
   * lines are dropped; null becomes empty through notNullize, leaving only the wrapper.
   */
  public static String getHtmlValue(@Nullable String value) {
    StringBuilder sb = new StringBuilder("<pre><code>");
    HtmlValuesExtractor.insertStyleHeader(sb);

    StringTokenizer tokenizer = new StringTokenizer(StringUtil.notNullize(value), "\n");
    while (tokenizer.hasMoreTokens()) {
      String each = tokenizer.nextToken();
      sb.append(JDOMUtil.legalizeText(each));
      sb.append("<br>");
    }

    sb.append("</code></pre>");
    return sb.toString();
  }

  private void cleanup() {
    // Must run first because it reads myCurrentPopup and myTransposedViewMode, which are reset
    // below.
    storeTransposedViewSize();
    myCurrentPopup = null;
    myQueries.clear();
    // Setting -1 also makes a running runQueries thread stop at its next check, since it compares
    // against a model row index.
    myCurrentRow = -1;
    myCurrentResults = "";
    myTransposedViewMode = false;
  }

  private void storeTransposedViewSize() {
    // Only the transposed size is remembered, per project; nothing is stored when the panel's data
    // context has no project.
    if (myCurrentPopup == null || !myTransposedViewMode) return;
    Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(myResultPanel));
    if (project == null) {
      return;
    }
    DimensionService dimensionService = DimensionService.getInstance();
    dimensionService.setSize(TRANGSPOSED_VIEW_DIMENSION_KEY, myCurrentPopup.getContent().getSize(), project);
  }

  /**
   * Applies the stored size only where it helps: when the text overflows the scroll pane in a
   * dimension and the stored size is larger there. For a pane of 500x300, text of 800x300 and a
   * stored 700x400, the width test holds and 700x400 is applied. Returns false otherwise so that
   * updateValue packs.
   */
  private boolean restoreTransposedViewSize(JEditorPane editorPane, JScrollPane scrollPane) {
    if (!myTransposedViewMode) return false;
    Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(myResultPanel));
    Dimension size = project == null? null : DimensionService.getInstance().getSize(TRANGSPOSED_VIEW_DIMENSION_KEY, project);
    if (size != null) {
      Dimension s = editorPane.getPreferredSize();
      Dimension p = scrollPane.getPreferredSize();
      if (p.width < s.width && size.width > p.width || p.height < s.height && size.height > p.height) {
        myCurrentPopup.setSize(size);
        return true;
      }
    }
    return false;
  }

  static JComponent createContent(String value) {
    final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane();
    JEditorPane editorPane = new JEditorPane("text/html", value) {
      // Width is fixed at 500. Height is the HTML laid out at 500x300 plus insets and horizontal
      // scrollbar height, clamped to 45..300; a span of 100 with insets 5 and 1 and a 15-pixel
      // scrollbar gives 500x121.
      public Dimension getPreferredScrollableViewportSize() {
        // Before the first layout the pane has no size, so one is set for the root view to compute
        // spans.
        if (getWidth() == 0 || getHeight() == 0) setSize(500, 300);
        Insets ins = getInsets();
        View rootView = getUI().getRootView(this);
        rootView.setSize(500, 300);
        int prefHeight = (int)rootView.getPreferredSpan(View.Y_AXIS);
        prefHeight += ins.bottom + ins.top + scrollPane.getHorizontalScrollBar().getMaximumSize().height;
        return new Dimension(500, Math.max(45, Math.min(300, prefHeight)));
      }
    };
    editorPane.setBackground(HintUtil.INFORMATION_COLOR);
    editorPane.setEditable(false);
    scrollPane.setViewportView(editorPane);
    scrollPane.setBorder(null);
    scrollPane.setFocusable(false);
    // The empty border keeps the text off the popup edge; scroll bars appear only when the content
    // exceeds 500x300.
    editorPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 1, 1));
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    return scrollPane;
  }

  /**
   * Equality and hashing use only the query text, so entries with the same statement compare equal
   * even when keysAndColumns or values differ.
   */
  public static class QueryInfo {
    final String query;
    final DatabaseTableLongInfo table;
    /**
     * True for queries from exported keys, where another table references this one; false for
     * foreign-key queries.
     */
    final boolean exported;
    /**
     * Referenced or referencing column names and the selected row's values the query filters on,
     * handed to OpenTableFileDescriptor for navigation.
     */
    final String[] columnNames;
    final Object[] values;
    /**
     * Filled by buildQueries with "<br>"-separated key names and their columns; shown in the popup
     * and as the navigation description.
     */
    String keysAndColumns = "";

    QueryInfo(String query, DatabaseTableLongInfo refTable, boolean exported, String[] columnNames, Object[] values) {
      this.query = query;
      this.table = refTable;
      this.exported = exported;
      this.columnNames = columnNames;
      this.values = values;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      QueryInfo info = (QueryInfo)o;

      if (!query.equals(info.query)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return query.hashCode();
    }
  }

  /**
   * The first invocation creates the popup; each later one while the popup is open toggles the
   * transposed view and retitles it.
   */
  private class ValuePopupAction extends DumbAwareAction {
    private final Disposable myDisposable;

    public ValuePopupAction(Disposable disposable) {
      super("Show Value");
      myDisposable = disposable;
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      final TableView<TabularDataHandler.Row> table = myResultPanel.getTable();
      int[] column = table.getSelectedColumns();
      int[] row = table.getSelectedRows();
      // Nothing is shown unless at least one row and one column are selected.
      if (column.length == 0 || row.length == 0) return;

      if (myCurrentPopup != null) {
        myTransposedViewMode = !myTransposedViewMode;
        ((AbstractPopup)myCurrentPopup).setCaption(DatabaseMessages.message(myTransposedViewMode? "title.transposed.row.view" : "title.value.view"));
        updateValue(getValue(column, row));
      }
      else {
        createPopup(e, getValue(column, row));
      }
      
      String adText;
      AnAction navigateAction = e.getActionManager().getAction("Console.TableResult.NavigateAction");
      // Shows the navigation hint when that action exists and is visible for this event, in
      // transposed mode or when the current epoch second modulo 3 is 1; at second 100 it appears,
      // at 101 the toggle hint appears.
      if (navigateAction != null && (myTransposedViewMode || System.currentTimeMillis() / 1000 % 3 == 1) && // each 3 seconds
          !ActionGroupUtil.isGroupEmpty(new DefaultActionGroup(navigateAction), e)) {
        String shortcutText = KeymapUtil.getFirstKeyboardShortcutText(navigateAction);
        adText = (StringUtil.isEmpty(shortcutText) ? "Use \"Navigate/Related Data\"" : "Press " + shortcutText) + 
                 " to navigate to related data";
      }
      else {
        String shortcutText = KeymapUtil.getFirstKeyboardShortcutText(e.getActionManager().getAction("QuickJavaDoc"));
        // The text names the mode the next press switches to, read from the already toggled flag.
        adText = "Press " + shortcutText + " again to switch to "+ (myTransposedViewMode? "Value View" : "Transposed Row View");
      }
      myCurrentPopup.setAdText(adText, SwingConstants.LEFT);
    }

    /**
     * The popup closes on an outside click or the cancel key, and its close listener runs cleanup
     * to reset the handler's state.
     */
    public void createPopup(final AnActionEvent e, String value) {
      JComponent content = createContent(value);
      ComponentPopupBuilder popupBuilder =
          JBPopupFactory.getInstance().createComponentPopupBuilder(content, content)
          .setMovable(true)
          .setResizable(true)
          .setCancelOnClickOutside(true)
          .setTitle(DatabaseMessages.message("title.value.view"))
          .setCancelKeyEnabled(true)
          .addListener(new JBPopupAdapter() {
            @Override
            public void onClosed(LightweightWindowEvent event) {
              cleanup();
            }
          });
      final JBPopup popup = popupBuilder.createPopup();
      popup.showInBestPositionFor(e.getDataContext());
      myCurrentPopup = popup;
      // Ties the popup's lifetime to the disposable given to the handler.
      Disposer.register(myDisposable, myCurrentPopup);

      // Any other action, except those that implement HintManagerImpl.ActionToIgnore, closes the
      // popup, while this action refocuses it; the listener is removed together with the popup,
      // its parent disposable.
      e.getActionManager().addAnActionListener(new AnActionListener.Adapter() {
        @Override
        public void beforeActionPerformed(AnAction action, DataContext dataContext, AnActionEvent event) {
          if (myCurrentPopup == null) return;
          if (action != ValuePopupAction.this && !(action instanceof HintManagerImpl.ActionToIgnore)) myCurrentPopup.cancel();
          else ((AbstractPopup)myCurrentPopup).focusPreferredComponent();
        }
      }, myCurrentPopup);
      
      // Starts fetching related rows after the popup is shown; the results are appended later by
      // runQueries.
      buildAndRunQueries();
    }
  }
  
  /**
   * Limits navigation to rows referenced through the table's foreign keys.
   */
  private static class NavigateForeignAction extends NavigateAction {
    @Override
    protected boolean hasKeysToNavigate(DatabaseTableLongInfo table) {
      return !table.getForeignKeys().isEmpty();
    }

    @Override
    protected List<QueryInfo> getQueries(TableResultPanel resultPanel, int selectedRow) {
      return buildQueries(resultPanel, selectedRow, Boolean.TRUE);
    }
  }

  /**
   * Limits navigation to rows in tables that reference this one through exported keys.
   */
  private static class NavigateExportedAction extends NavigateAction {
    @Override
    protected boolean hasKeysToNavigate(DatabaseTableLongInfo table) {
      return !table.getExportedKeys().isEmpty();
    }
    @Override
    protected List<QueryInfo> getQueries(TableResultPanel resultPanel, int selectedRow) {
      return buildQueries(resultPanel, selectedRow, Boolean.FALSE);
    }
  }

  /**
   * Base navigation over both kinds of key; subclasses narrow the keys checked and the queries
   * built.
   */
  private static class NavigateAction extends DumbAwareAction {
    public NavigateAction() {
      super("Navigate to Data");
    }

    protected boolean hasKeysToNavigate(DatabaseTableLongInfo table) {
      return !table.getExportedKeys().isEmpty() || !table.getForeignKeys().isEmpty();
    }
    protected List<QueryInfo> getQueries(TableResultPanel resultPanel, int selectedRow) {
      return buildQueries(resultPanel, selectedRow, null);
    }

    @Override
    public void update(AnActionEvent e) {
      TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
      DatabaseTableLongInfo table = resultPanel != null? resultPanel.getDatabaseTable() : null;
      // Because the presentation gets only the enabled flag, the action is hidden whenever it is
      // disabled.
      boolean visible = table != null && resultPanel.getDataLoader() instanceof JdbcEngine;
      boolean enabled = visible && 
                        resultPanel.getTable().getSelectedRows().length == 1 && 
                        hasKeysToNavigate(table);
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
      if (resultPanel == null) return;
      TabularDataAccessor loader = resultPanel.getDataLoader();
      // The model row is used to read the row's values in buildQueries.
      int[] selectedRow = resultPanel.toModel(resultPanel.getTable().getSelectedRows(), true);

      if (!(loader instanceof JdbcEngine) || selectedRow.length != 1) {
        return;
      }
      Project project = ((JdbcEngine)loader).getProject();
      LocalDataSource dataSource = ((JdbcEngine)loader).getDataSource();
      List<QueryInfo> queries = getQueries(resultPanel, selectedRow[0]);
      final List<OpenTableFileDescriptor> descriptors = new ArrayList<OpenTableFileDescriptor>();

      // Slot 0 is the index of the first "first referencing row" entry (-1 if none); slot 1 is the
      // insertion point for the next first-row entry, which ends as the index where the exported
      // "rows only" entries begin. Arrays are used so the anonymous popup step can read the final
      // values.
      final int[] separatorIdx = new int[] {-1, 0};
      int preselectedIndex = 0;
      for (QueryInfo info : queries) {
        VirtualFile file = DatabaseVirtualFileSystem.getDatabaseFileSystem()
          .findFileByPath(DatabaseElementVirtualFileImpl.getPath(project, dataSource, info.table, DbElementType.TABLE.getName()));
        // Tables without a file in the database file system are skipped.
        if (file == null) continue;
        // The entries that page to the first referencing row are inserted in the front block so
        // they stay contiguous; the exported "rows only" variants are appended after them. With two
        // foreign queries and one exported query this yields indexes 0..2 for first-row entries
        // and 3 for the rows-only entry.
        descriptors.add(separatorIdx[1]++, new OpenTableFileDescriptor(project, file, info.columnNames, info.values, false, info.keysAndColumns));
        if (info.exported) {
          // separatorIdx[1] - 1 is the slot just filled, so the heading goes above the first
          // exported first-row entry and the foreign entries before it have none.
          if (separatorIdx[0] < 0) separatorIdx[0] = separatorIdx[1] - 1; 
          descriptors.add(new OpenTableFileDescriptor(project, file, info.columnNames, info.values, true, info.keysAndColumns));
        }
      }
      // A single target opens directly. Each exported query adds two entries, so this happens only
      // for one foreign-key query.
      if (descriptors.size() == 1) {    
        descriptors.get(0).navigate(true);
      }
      else {
        BaseListPopupStep<OpenTableFileDescriptor> step =
          new BaseListPopupStep<OpenTableFileDescriptor>("Choose target", descriptors) {
            @Override
            public PopupStep onChosen(OpenTableFileDescriptor selectedValue, boolean finalChoice) {
              // FINAL_CHOICE closes the list after the table is opened.
              selectedValue.navigate(true);
              return FINAL_CHOICE;
            }
            @Override
            @Nullable
            public ListSeparator getSeparatorAbove(OpenTableFileDescriptor value) {
              int idx = descriptors.indexOf(value);
              // The index is looked up in the final list, so the separator positions match the
              // entries as shown.
              if (idx == separatorIdx[0]) return new ListSeparator("First Referencing Row");
              // Separator slot 1 matches the first exported rows-only entry when present.
              if (idx == separatorIdx[1]) return new ListSeparator("Referencing Rows Only");
              return super.getSeparatorAbove(value);
            }
            @Override
            public boolean isSpeedSearchEnabled() {
              return true;
            }
            @NotNull
            @Override
            public String getTextFor(OpenTableFileDescriptor value) {
              return value.getFile().getName() + ": " + value.getDescription();
            }
          };
        // preselectedIndex stays 0, so the first entry is selected by default.
        step.setDefaultOptionIndex(preselectedIndex);
        // Each entry shows a table icon, the file name in regular text and the key description
        // grayed.
        final ColoredListCellRendererWrapper<OpenTableFileDescriptor> wrapper =
          new ColoredListCellRendererWrapper<OpenTableFileDescriptor>() {
            @Override
            protected void doCustomize(JList list, OpenTableFileDescriptor value, int index, boolean selected, boolean hasFocus) {
              clear();
              setIcon(DatabaseIcons.Table);
              append(value.getFile().getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
              append(": ", SimpleTextAttributes.GRAYED_ATTRIBUTES);
              append(value.getDescription(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
          };
        // The popup renderer uses the colored wrapper as its item component, and
        // customizeComponent forwards each entry to it with the entry's index in descriptors.
        final ListPopupImpl popup = new ListPopupImpl(step) {
          protected ListCellRenderer getListElementRenderer() {
            return new PopupListElementRenderer(this) {
              protected JComponent createItemComponent() {
                myTextLabel = new ErrorLabel();
                return wrapper;
              }
              @Override
              protected void customizeComponent(JList list, Object value, boolean isSelected) {
                wrapper.getListCellRendererComponent(list, value, descriptors.indexOf(value), isSelected, true);
              }
            };
          }
        };
        ActionManager actionManager = ActionManager.getInstance();
        String shortcutText = KeymapUtil.getFirstKeyboardShortcutText(actionManager.getAction("QuickJavaDoc"));
        // The hint about the in-table shortcut is added only when a shortcut text is available.
        if (shortcutText != null) {
          popup.setAdText("Use " + shortcutText + " in table to quickly view related data for selected row");  
        }
        popup.showInBestPositionFor(e.getDataContext());
      }
    }
  }
}
