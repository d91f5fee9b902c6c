/*
 * Shows a CSV, tab-separated or SQL INSERT text file as an editable table by lexing the document
 * into rows that remember their text ranges. Loads go through MyDataAccessor.loadData, which
 * parses the whole document on a pooled thread under a read action. Edits are written back into
 * the Document in a command and write action; the document listener then bumps the modification
 * count so the table reloads when shown. Each load also picks the extractor used to serialise
 * edited rows and decides whether the first row is a header, so edits depend on a prior load.
 * detectExtractor runs the same row parser over the first lines to decide whether a file is
 * tabular.
 */
package com.intellij.persistence.database.editor;

import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.DocumentReferenceProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.SingleTableDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.extract.CommaSeparatedExtractor;
import com.intellij.persistence.run.extract.CsvTokens;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.persistence.run.extract.SqlInsertValuesExtractor;
import com.intellij.persistence.run.extract.TabSeparatedExtractor;
import com.intellij.persistence.run.extract._CsvLexer;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.ui.PopupHandler;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import gnu.trove.TIntIntHashMap;

import java.awt.BorderLayout;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for CSV (and SQL) files.
 *
 */
public class CsvTableFileEditor extends TableEditorBase implements DocumentReferenceProvider {
  /**
   * detectExtractor returns null for documents with fewer lines than this.
   */
  private static final int MIN_CSV_ROW_COUNT = 2;
  /**
   * When true, parsed cell text is trimmed before being stored or compared against an INSERT
   * column list.
   */
  private static final boolean CSV_TRIM = true;

  private final VirtualFile myFile;
  private final TableResultPanel myResultPanel;
  private final JPanel myRootPanel = new JPanel(new BorderLayout());

  private final Document myDocument;
  /**
   * Incremented on every document change; volatile because loadData reads it from a pooled thread
   * to drop stale loads.
   */
  private volatile long myModificationCount;
  /**
   * Set by parseAllRows on each load; updateRows and insertRows use it to write rows in the file's
   * own format, so they must not run before the first load.
   */
  private DefaultValuesExtractor myExtractor;
  /**
   * For CSV, true when the first row looks like a header; for SQL, true when the INSERT listed
   * column names.
   */
  private boolean myHasColumnNames;

  public TableResultPanel getResultPanel() {
    return myResultPanel;
  }

  public CsvTableFileEditor(final Project project, final VirtualFile file) {
    super(project);
    myFile = file;

    final MyDataAccessor dataLoader = new MyDataAccessor();
    myResultPanel = new TableResultPanel(dataLoader);
    Disposer.register(this, myResultPanel);
    Disposer.register(this, dataLoader);
    myResultPanel.setPageSize(0);

    // The editor cannot work without the file's document, so a missing one fails here at once.
    myDocument = ObjectUtils.assertNotNull(FileDocumentManager.getInstance().getDocument(myFile));

    final Activatable updater = new Activatable() {
      // Modification count seen at the last reload; -1 makes the first showNotify always load.
      long modCount = -1;

      public void showNotify() {
        // Reloads only if the document changed since the last load, so repeated show events cost
        // nothing.
        if (modCount < myModificationCount) {
          // MyDataAccessor.loadData ignores the query and offset and always parses the entire
          // document.
          myResultPanel.getDataLoader().loadData("",1, true, myResultPanel.getEDTSafeWrapper(), new ActionCallback(), null);
          modCount = myModificationCount;
        }
      }

      public void hideNotify() {
      }
    };
    new UiNotifyConnector(myResultPanel, updater);

    myDocument.addDocumentListener(new DocumentListener() {
      public void beforeDocumentChange(final DocumentEvent event) {
      }

      public void documentChanged(final DocumentEvent event) {
        myModificationCount++;
        // Changes made while the panel is hidden only bump the count; the reload then happens on
        // the next showNotify.
        if (myResultPanel.isShowing()) {
          updater.showNotify();
        }
      }
    }, this);

    initComponents();

    FeatureUsageTracker.getInstance().triggerFeatureUsed("db.table.editor.wrapper");
  }

  private void initComponents() {
    myRootPanel.add(myResultPanel, BorderLayout.CENTER);

    final ActionManager actionManager = ActionManager.getInstance();

    final DefaultActionGroup popupActions = new DefaultActionGroup();
    popupActions.add(actionManager.getAction("Console.TableResult.Reload"));
    popupActions.addSeparator();
    popupActions.add(actionManager.getAction("Console.TableResult.AddRow"));
    popupActions.add(actionManager.getAction("Console.TableResult.DeleteRows"));
    popupActions.add(actionManager.getAction("Console.TableResult.EditValue"));
    popupActions.addSeparator();
    popupActions.add(actionManager.getAction("Console.TableResult.Copy.ClipboardGroup"));
    popupActions.add(actionManager.getAction("Console.TableResult.Copy.FileGroup"));
    popupActions.add(actionManager.getAction("Console.TableResult.Copy.ChooseExtractorGroup"));
    PopupHandler.installPopupHandler(myResultPanel.getTable(), popupActions, "EditorPopup", actionManager);
  }

  public Document getDocument() {
    return myDocument;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @NotNull
  public JComponent getComponent() {
   return myRootPanel;
  }

  public Collection<DocumentReference> getDocumentReferences() {
    return Collections.singletonList(DocumentReferenceManager.getInstance().create(myFile));
  }

    /**
     * Returns a new lexer on every call, so each parse has its own lexer state; the project and
     * file arguments are not used.
     */
    @NotNull
    public static Lexer getLexer(@NotNull final Project project, @NotNull final VirtualFile file) {
      return new FlexAdapter(new _CsvLexer());
    }

  private class MyDataAccessor extends OutputHandler.EmptyOutputHandler implements SingleTableDataAccessor, Disposable {
    public Future<?> loadData(final String query, final int offset, boolean fetchAll, final TabularDataHandler handler, ActionCallback callback, Object cookie) {
      // Captures the count at request time; if the document changed before the task runs, it
      // quits, since that change triggers its own load.
      final long modificationCount = myModificationCount;
      return perform(false, callback, new Runnable() {
        public void run() {
          if (myModificationCount != modificationCount) return;

          // The handler may refuse the load, in which case nothing is parsed.
          if (!handler.beforeSetColumns(1)) {
            return;
          }

          final Document document = myDocument;
          final TIntIntHashMap types = new TIntIntHashMap();
          // One-element arrays serve as out-parameters for the parser: an empty string marks a SQL
          // file whose table name is not yet known, null means plain CSV.
          final String[] sqlTableName = new String[]{ DbImplUtil.isSqlFileType(myFile.getFileType()) ? "" : null };
          final SmartList<String> columnNames = new SmartList<String>();
          final List<TabularDataHandler.Row> rows = parseAllRows(document, types, sqlTableName, columnNames);

          if (rows.isEmpty()) {
            handler.setColumns("", new TabularDataHandler.Column[0], 1);
            handler.afterLastRowAdded(0);
          }
          else {
            TabularDataHandler.Row row0 = rows.get(0);

            TabularDataHandler.Column[] columns = new TabularDataHandler.Column[row0.values.length];
            for (int i = 0; i < columns.length; i++) {
              int jdbcType = types.get(i);
              // A name from the INSERT column list wins; otherwise CSV columns are named by index
              // plus first-row value (value "id" at index 0 gives "1. id"), and SQL columns become
              // "column1", "column2" and so on.
              String columnName = i < columnNames.size() ? columnNames.get(i) : sqlTableName[0] == null ? (i + 1) + ". " + row0.values[i] : "column" + (i + 1);
              // types holds VARCHAR only for columns that had a quoted value in some row; an
              // absent key reads as 0 and falls back to the fixed code.
              columns[i] = new TabularDataHandler.Column(i, columnName, jdbcType != 0 ? jdbcType : 239, "String", String.class.getName());
            }

            handler.setColumns("", columns, 1);
            handler.addRows(rows);
            handler.afterLastRowAdded(rows.size());

            // For SQL files the panel gets the extractor's table, named after the INSERT target;
            // CSV files get a placeholder table.
            DatabaseTableLongInfo fakeTable = myExtractor instanceof SqlInsertValuesExtractor ? ((SqlInsertValuesExtractor)myExtractor).getDatabaseTable() :
                                              new DatabaseTableData("TABLE_NAME", "", "", TableType.TABLE.name(), null);
            myResultPanel.setDatabaseTable(fakeTable);
          }
        }
      });
    }

    public void dispose() {
    }

    @Nullable
    public DatabaseTableLongInfo detectTable(final String queryText, final List<TabularDataHandler.Column> allColumns) {
      return null;
    }

    @NotNull
    public DatabaseDialect detectDatabaseDialect() {
      return GenericDialect.INSTANCE;
    }

    public boolean isReadOnly() {
      return false;
    }

    public Future<?> deleteRows(DatabaseTableLongInfo table, final List<TabularDataHandler.Column> allColumns, final List<TabularDataHandler.Row> rows, final TabularDataHandler handler, final ActionCallback callback) {
      return perform(true, callback, new Runnable() {
        public void run() {
          Document doc = myDocument;
          // Each deletion shifts later text left, so pos sums the lengths already removed; with
          // rows in ascending order, deleting [0,10) then [20,30) removes the second at [10,20).
          int pos = 0;
          for (TabularDataHandler.Row row : rows) {
            // The cast holds for rows produced by parseAllRows, which are all DocRow.
            TextRange range = ((DocRow)row).range;
            doc.deleteString(range.getStartOffset() - pos, range.getEndOffset() - pos);
            pos += range.getLength();
          }
        }
      });
    }

    public Future<?> updateRows(DatabaseTableLongInfo table, final List<TabularDataHandler.Column> columns, final List<TabularDataHandler.Row> rows, final int column, final Object newValue, TabularDataHandler handler, final ActionCallback callback) {
      return perform(true, callback, new Runnable() {
        public void run() {
          Document doc = myDocument;

          final TabularDataHandler.Column[] columnsArray = columns.toArray(new TabularDataHandler.Column[columns.size()]);

          StringBuilder sb = new StringBuilder();
          int shift = 0;
          for (TabularDataHandler.Row row : rows) {
            final TextRange range = ((DocRow)row).range;

            // Works on a copy so the displayed row is not altered before the document reload
            // refreshes it.
            TabularDataHandler.Row newRow = new TabularDataHandler.Row(row.rowNum, row.values.clone());
            // A null newValue becomes the text "null", which parseAllRows reads back as a null
            // cell.
            newRow.values[column] = String.valueOf(newValue);

            // createExtractor turned off row numbers and column names, so sb receives only this
            // row's values in the file's format.
            myExtractor.extractValues(sb, columnsArray, Collections.singletonList(newRow), GenericDialect.INSTANCE, ArrayUtil.EMPTY_INT_ARRAY);
            // Quotes are stripped from an edited CSV header row so it reparses with no quoted
            // values and is still recognised as a header.
            if (myHasColumnNames && newRow.rowNum == 1 && !(myExtractor instanceof SqlInsertValuesExtractor)) {
              for (int i = sb.length() - 1; i >= 0; i--) {
                char c = sb.charAt(i);
                if (c == '\"' || c == '\'') {
                  sb.delete(i, i+ 1);
                }
              }
            }
            sb.append("\n");

            // shift adds up earlier length changes: replacing a 10-character row with 12
            // characters moves every later row's range by +2.
            doc.replaceString(range.getStartOffset() + shift, range.getEndOffset() + shift, sb);
            shift += sb.length() - range.getLength();
            sb.setLength(0);
          }
        }
      });
    }

    public Future<?> insertRows(DatabaseTableLongInfo table, final List<TabularDataHandler.Column> columns, final List<TabularDataHandler.Row> rows, final TabularDataHandler handler, final ActionCallback callback) {
      return perform(true, callback, new Runnable() {
        public void run() {
          Document doc = myDocument;
          final TabularDataHandler.Column[] columnsArray = columns.toArray(new TabularDataHandler.Column[columns.size()]);
          // The leading newline separates the inserted text from the text it follows.
          StringBuilder sb = new StringBuilder("\n");
          myExtractor.extractValues(sb, columnsArray, rows, GenericDialect.INSTANCE, ArrayUtil.EMPTY_INT_ARRAY);

          final List<TabularDataHandler.Row> existingRows = myResultPanel.getRows();
          // The anchor is the second-to-last panel row; with fewer than two rows, or a non-DocRow
          // anchor, text is appended at the document end.
          final TabularDataHandler.Row lastRow = existingRows.size() > 1 ? existingRows.get(existingRows.size() - 2) : null;
          int offset = lastRow instanceof DocRow ? ((DocRow)lastRow).range.getEndOffset() : -1;
          doc.insertString(offset == -1 ? doc.getTextLength() : offset, sb);
        }
      });
    }
  }

  /**
   * Parses every line into rows, undoing separator and table-name changes made by lines that fail,
   * then unquotes values, records VARCHAR for quoted columns and turns the text null into null.
   * Afterwards it builds the extractor and pads short rows with empty strings so all rows are as
   * wide as the widest row or column list.
   */
  private List<TabularDataHandler.Row> parseAllRows(final Document document, TIntIntHashMap types, String[] sqlTableName, final SmartList<String> columnNames) {
    final ArrayList<TabularDataHandler.Row> rows = new ArrayList<TabularDataHandler.Row>();
    int maxColumns = 0;
    final IElementType[] separator = new IElementType[1];
    final Lexer lexer = getLexer(getProject(), myFile);
    lexer.start(document.getCharsSequence(), 0, document.getTextLength(), 0);

    for (int i = 0, max = document.getLineCount(); i < max; i++) {
      // A row can span several lines, for example a multi-line INSERT; lines that end before the
      // lexer's current position were already consumed and are skipped.
      if (lexer.getTokenStart() > document.getLineEndOffset(i)) continue;

      // Restarting at the line start means a failed parse on an earlier line never affects where
      // this one begins.
      lexer.start(document.getCharsSequence(), document.getLineStartOffset(i), document.getTextLength(), 0);

      final IElementType prevSeparator = separator[0];
      final String prevTableName = sqlTableName[0];

      // Row numbers are 1-based and count only accepted rows.
      DocRow row = parseRow(rows.size() + 1, lexer, separator, sqlTableName, columnNames);
      // A row is also rejected if it names a different INSERT table than a non-empty earlier one;
      // the rollback keeps later lines judged against the earlier table and separator.
      if (row == null || StringUtil.isNotEmpty(prevTableName) && !Comparing.equal(prevTableName, sqlTableName[0], false)) {
        separator[0] = prevSeparator;
        sqlTableName[0] = prevTableName;
        continue;
      }
      rows.add(row);

      Object[] strings = row.values;
      int quoted = 0;
      int nulls = 0;
      for (int j = 0; j < strings.length; j++) {
        final String string = (String)strings[j];

        if (StringUtil.isQuotedString(string)) {
          final String quote = string.substring(0, 1);
          // Unquotes and collapses doubled quotes, so 'it''s' becomes it's.
          strings[j] = StringUtil.unquoteString(string).replace(quote + quote, quote);
          types.put(j, Types.VARCHAR);
          quoted++;
        }
        else if (Comparing.strEqual(string, "null", false)) {
          strings[j] = null;
          nulls++;
        }
      }
      // A plain CSV first row counts as a header only with no quoted or null values: id,name
      // qualifies, "id",name does not.
      if (row.rowNum == 1 && sqlTableName[0] == null) {
        myHasColumnNames = quoted == 0 && nulls == 0;
      }
      maxColumns = Math.max(strings.length, maxColumns);
    }

    myExtractor = createExtractor(sqlTableName[0], separator[0]);
    if (myExtractor instanceof SqlInsertValuesExtractor) {
      // For SQL, the header exists only if an INSERT listed columns; otherwise the extractor
      // leaves the column list out.
      myHasColumnNames = !columnNames.isEmpty();
      ((SqlInsertValuesExtractor)myExtractor).setSkipColumnNames(!myHasColumnNames);
    }

    // Example: rows of 3 and 2 values give maxColumns 3, and the second row gets one trailing "".
    maxColumns = Math.max(columnNames.size(), maxColumns);
    for (int i = 0; i < rows.size(); i++) {
      DocRow row = (DocRow)rows.get(i);
      int length = row.values.length;
      if (length < maxColumns) {
        Object[] newValues = new Object[maxColumns];
        System.arraycopy(row.values, 0, newValues, 0, row.values.length);
        Arrays.fill(newValues, row.values.length, newValues.length, "");
        // The replacement keeps the original range and row number so edits still hit the right
        // text.
        rows.set(i, new DocRow(row.range, row.rowNum, newValues));
      }
    }

    return rows;
  }

  @Nullable
  public static DocRow parseRow(int rowNum, Lexer lexer, IElementType[] separator, String[] sqlTableName, List<String> sqlColumns) {
    IElementType t = lexer.getTokenType();
    if (t == null) return null;

    final int start = lexer.getTokenStart();

    if (sqlTableName[0] != null || Comparing.equal("insert", lexer.getTokenText(), false)) {
      final int mark = lexer.getTokenStart();
      final IElementType prevSeparator = separator[0];
      if (!parseInsertHead(lexer, separator, sqlTableName, sqlColumns)) {
        // In SQL mode every row must start with a valid INSERT head.
        if (sqlTableName[0] != null) return null;
        // In CSV mode a line starting with insert that is not a full head is rewound and read as
        // plain values.
        lexer.start(lexer.getBufferSequence(), mark, lexer.getBufferEnd());
        separator[0] = prevSeparator;
      }
    }

    final SmartList<String> list = new SmartList<String>();
    if (!parseRowIner(lexer, sqlTableName[0] != null, separator, list)) return null;
    if (list.size() < 2 && (list.isEmpty() || sqlTableName[0] == null)) return null;
    return new DocRow(TextRange.create(start, lexer.getTokenStart()), rowNum, ArrayUtil.toObjectArray(list));
  }

  /**
   * Reads values up to the end of line or input, or in SQL mode up to the closing parenthesis. If
   * list already holds values, such as an INSERT column list from an earlier row, each value is
   * compared in order, ignoring case, and any mismatch fails the row instead of adding to it.
   */
  private static boolean parseRowIner(final Lexer lexer, boolean sqlMode, final IElementType[] separator, final List<String> list) {
    if (sqlMode) {
      if (lexer.getTokenType() != CsvTokens.LPAREN) return false;
      lexer.advance();
      // SQL value lists are always comma-separated.
      separator[0] = CsvTokens.COMMA;
    }

    int verifyIndex = list.isEmpty() ? -1 : 0;
    StringBuilder value = new StringBuilder();
    boolean exitLoop = false;
    while (!exitLoop) {
      boolean add = false;

      if (lexer.getTokenType() == CsvTokens.VALUE) {
        value.append(lexer.getTokenText());
        lexer.advance();
      }
      else if (lexer.getTokenType() == CsvTokens.EOL || lexer.getTokenType() == null) {
        add = true;
        if (lexer.getTokenType() == CsvTokens.EOL) lexer.advance();
        exitLoop = true;
      }
      else if (separator[0] != null && lexer.getTokenType() == separator[0] || separator[0] == null && (lexer.getTokenType() == CsvTokens.COMMA || lexer.getTokenType() == CsvTokens.TAB)) {
        separator[0] = lexer.getTokenType();
        add = true;
        lexer.advance();
      }
      else if (lexer.getTokenType() == TokenType.BAD_CHARACTER) {
        return false;
      }
      else if (lexer.getTokenType() == TokenType.WHITE_SPACE) {
        // In SQL mode whitespace before a value is dropped; in CSV it is kept and trimmed when the
        // value is stored.
        if (!sqlMode || value.length() > 0) value.append(lexer.getTokenText());
        lexer.advance();
      }
      else if (lexer.getTokenType() == CsvTokens.RPAREN && sqlMode) {
        add = true;
        // Skips spaces, an optional semicolon and the line end so the row's range covers the whole
        // statement.
        advanceAndSkipSpaces(lexer);
        if (Comparing.equal(lexer.getTokenText(), ";")) advanceAndSkipSpaces(lexer);
        if (lexer.getTokenType() == CsvTokens.EOL) lexer.advance();
        exitLoop = true;
      }
      else if (lexer.getTokenType() == CsvTokens.LPAREN || lexer.getTokenType() == CsvTokens.RPAREN) {
        // Outside SQL mode parentheses are ordinary value characters.
        value.append(lexer.getTokenText());
        lexer.advance();
      }
      else {
        return false;
      }

      if (add) {
        final String s = value.toString();

        if (verifyIndex < 0) {
          list.add(CSV_TRIM ? s.trim() : s);
        }
        else if (verifyIndex < list.size() && Comparing.equal(list.get(verifyIndex++), CSV_TRIM ? s.trim() : s, false)){
        }
        else {
          return false;
        }

        value.setLength(0);
      }
    }

    return true;
  }

  /**
   * Matches insert into name, an optional parenthesised column list, then values, ignoring case.
   * The table name is stored as soon as it is read, even if a later step fails; callers restore
   * it. The column list is collected on the first INSERT and verified against on later ones.
   */
  private static boolean parseInsertHead(final Lexer lexer, IElementType[] separator, String[] sqlTableName, List<String> columns) {
    if (!Comparing.equal("insert", lexer.getTokenText(), false)) return false;

    advanceAndSkipSpaces(lexer);

    if (!Comparing.equal("into", lexer.getTokenText(), false)) return false;

    advanceAndSkipSpaces(lexer);

    if (lexer.getTokenType() != CsvTokens.VALUE) return false;

    sqlTableName[0] = lexer.getTokenText();

    advanceAndSkipSpaces(lexer);

    if (lexer.getTokenType() == CsvTokens.LPAREN) {
      if (!parseRowIner(lexer, sqlTableName[0] != null, separator, columns)) return false;
    }

    if (!Comparing.equal("values", lexer.getTokenText(), false)) return false;

    advanceAndSkipSpaces(lexer);
    return true;
  }

  /**
   * Skips CsvTokens.SPACE tokens only, not other whitespace types.
   */
  private static void advanceAndSkipSpaces(Lexer lexer) {
    lexer.advance();
    while (lexer.getTokenType() == CsvTokens.SPACE) lexer.advance();
  }

  @Nullable
  public static DefaultValuesExtractor detectExtractor(final Project project, final VirtualFile file, final Document document) {
    if (document.getLineCount() < MIN_CSV_ROW_COUNT) {
      return null;
    }

    final int countVerify = Math.min(document.getLineCount(), 5);
    final int countToCheck = Math.min(document.getLineCount(), 40);
    int verified = 0;

    final String[] sqlTableName = new String[]{ DbImplUtil.isSqlFileType(file.getFileType()) ? "" : null };
    final IElementType[] separator = new IElementType[1];
    final Lexer lexer = getLexer(project, file);
    final SmartList<String> columns = new SmartList<String>();
    lexer.start(document.getCharsSequence(), 0, document.getTextLength(), 0);

    for (int i = 0; verified < countVerify && i < countToCheck; i++) {
      if (lexer.getTokenStart() > document.getLineEndOffset(i)) continue;

      lexer.start(document.getCharsSequence(), document.getLineStartOffset(i), document.getTextLength(), 0);

      final IElementType prevSeparator = separator[0];
      final String prevTableName = sqlTableName[0];

      DocRow row = parseRow(verified + 1, lexer, separator, sqlTableName, columns);
      if (row == null || StringUtil.isNotEmpty(prevTableName) && !Comparing.equal(prevTableName, sqlTableName[0], false)) {
        separator[0] = prevSeparator;
        sqlTableName[0] = prevTableName;
        continue;
      }

      verified++;
    }

    // isEmpty covers both CSV (null) and a SQL file with no INSERT found ("").
    if (StringUtil.isEmpty(sqlTableName[0]) && verified < countVerify) {
      return null;
    }

    return createExtractor(sqlTableName[0], separator[0]);
  }

  /**
   * A non-null table name, including "" for a SQL file without INSERT, selects SQL output;
   * otherwise the detected separator decides, and null is returned when none was found. Row
   * numbers and column names are turned off so output is just row text.
   */
  private static DefaultValuesExtractor createExtractor(String tableName, IElementType separator) {
    final ExternalObjectConverter converter = new ExternalObjectConverter();
    DefaultValuesExtractor result;
    if (tableName != null) {
      result = new SqlInsertValuesExtractor(converter, new DatabaseTableData(tableName, null, null, TableType.TABLE.name(), null));
    } else if (separator == CsvTokens.COMMA) {
      result = new CommaSeparatedExtractor(converter);
    } else if (separator == CsvTokens.TAB) {
      result = new TabSeparatedExtractor(converter);
    } else return null;
    result.setIncludeRowNumbers(false);
    result.setIncludeColumnNames(false);
    return result;
  }

  /**
   * Writes run synchronously on the calling thread as one undoable "Update Values" command; if the
   * document cannot be made writable the edit is skipped but the callback still reports done.
   * Reads run on a pooled thread under a read action, and the future and callback complete after
   * the action finishes.
   */
  private Future<?> perform(boolean writeAciton, final ActionCallback callback, final Runnable action) {
    final FutureResult<Boolean> result = new FutureResult<Boolean>();

    if (writeAciton) {
      if (ReadonlyStatusHandler.ensureDocumentWritable(getProject(), myDocument)) {
        CommandProcessor.getInstance().executeCommand(getProject(), new Runnable() {
          public void run() {
            ApplicationManager.getApplication().runWriteAction(action);
          }
        }, "Update Values", null);
      }
      result.set(true);
      DbUIUtil.setActionCallbackDone(callback, true);
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        public void run() {
          ApplicationManager.getApplication().runReadAction(action);
          result.set(true);
          DbUIUtil.setActionCallbackDone(callback, true);
        }
      });
    }

    return result;
  }

  /**
   * A row that remembers the document text range it was parsed from, which the delete, update and
   * insert paths use to locate its text.
   */
  private static class DocRow extends TabularDataHandler.Row {
    final TextRange range;

    private DocRow(TextRange range, int rowNum, Object[] values) {
      super(rowNum, values);
      this.range = range;
    }
  }
}
