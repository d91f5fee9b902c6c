/*
 * Exports table data to the clipboard or to a file, in the format of a wrapped CopyAction. The
 * data comes from the open result panel or from a single table selected in the database view.
 * actionPerformed asks the subclass for a Handler, gives it the CopyAction's extractor and, if
 * canExecute passes, runs the handler's data loader in a background task. The loader calls
 * beforeSetColumns, setColumns, addRows and afterLastRowAdded back on the handler, which appends
 * header, rows and footer to a shared StringBuilder. ClipboardHandler places the whole text on the
 * clipboard at the end, while FileHandler flushes the builder to the chosen file after each
 * callback.
 */
package com.intellij.persistence.run.actions;

import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.TextTransferable;

import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class DumpAction extends DumbAwareAction {
  /**
   * The wrapped copy action supplies this action's look, its availability check and the extractor
   * that formats the output.
   */
  protected final CopyAction myCopyAction;

  public DumpAction(CopyAction copyAction) {
    myCopyAction = copyAction;
    // Copies the copy action's template presentation, so the dump action shows the same text and
    // icon.
    getTemplatePresentation().copyFrom(myCopyAction.getTemplatePresentation());
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(isAvailable(e.getDataContext()));
  }

  /**
   * A result panel in the context takes precedence and must hold rows. Otherwise exactly one table
   * must be selected, and it must be connectable.
   */
  public boolean isAvailable(DataContext dataContext) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(dataContext);
    if (resultPanel != null) {
      return !resultPanel.isEmpty() && myCopyAction.isAvailable(resultPanel.getDatabaseTable());
    }
    final Set<DbTableElement> selection = DatabaseView.getSelectedElements(dataContext, DbTableElement.class);
    // With zero or several tables selected this is null, so the action is unavailable.
    final DbTableElement element = selection.size() == 1 ? ContainerUtil.getFirstItem(selection) : null;
    return element != null && DbImplUtil.canConnectTo(element) && myCopyAction.isAvailable(element);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Handler handler = getHandler(e);
    if (handler == null) return;
    // The extractor must be set before canExecute, which rejects a null extractor; FileHandler
    // also uses its file extension.
    handler.setExtractor(myCopyAction.createExtractor(handler.myTable));
    if (handler.canExecute()) handler.execute();
  }

  @Nullable
  abstract protected Handler getHandler(AnActionEvent e);

  /**
   * Shown only when exactly one connectable table is selected. Its children wrap each CopyAction
   * in a DumpToFile, keep any other entry as it is, and end with a separator and the copy settings
   * action.
   */
  public static class FileGroup extends ActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      final Set<DbTableElement> selection = DatabaseView.getSelectedElements(e.getDataContext(), DbTableElement.class);
      final DbTableElement element = selection.size() == 1 ? ContainerUtil.getFirstItem(selection) : null;
      e.getPresentation().setVisible(element != null && DbImplUtil.canConnectTo(element));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      final ArrayList<AnAction> result = new ArrayList<AnAction>();
      for (AnAction action : CopyAction.getCopyActions()) {
        result.add(action instanceof CopyAction ? new DumpToFile((CopyAction)action) : action);
      }
      result.add(Separator.getInstance());
      result.add(ActionManager.getInstance().getAction("Console.TableResult.Copy.Settings"));
      return ArrayUtil.toObjectArray(result, AnAction.class);
    }
  }

  public static class DumpToFile extends DumpAction {
    public DumpToFile(CopyAction action) {
      super(action);
    }

    @Override
    protected Handler getHandler(AnActionEvent e) {
      // Uses the first selected table if there is one; otherwise the handler reads the result
      // panel from the event.
      final DbTableElement element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbTableElement.class));
      return element == null ? new FileHandler(e) : new FileHandler(element);
    }
  }

  static class DumpToClipboard extends DumpAction {
    public DumpToClipboard(CopyAction copyAction) {
      super(copyAction);
    }

    @Override protected ClipboardHandler getHandler(AnActionEvent e) {
      return new ClipboardHandler(e);
    }
  }

  /**
   * Replays fixed column and row lists through the TabularDataHandler callbacks, synchronously and
   * within loadData itself.
   */
  public static class MockTabularDataAccessor extends OutputHandler.EmptyOutputHandler implements TabularDataAccessor {
    private final List<TabularDataHandler.Column> myColumns;
    private final List<TabularDataHandler.Row> myRows;
    private int myResultSetIndex;

    public MockTabularDataAccessor(List<TabularDataHandler.Column> columns, List<TabularDataHandler.Row> rows, int resultSetIndex) {
      myColumns = columns;
      myRows = rows;
      myResultSetIndex = resultSetIndex;
    }

    @Override
    public Future<?> loadData(String queryText, int offset, boolean forward, final TabularDataHandler handler, ActionCallback callback, Object source) {
      final FutureResult<Object> result = new FutureResult<Object>();
      // Nothing is delivered if the handler rejects this result-set index, but the callback and
      // future still complete.
      if (handler.beforeSetColumns(myResultSetIndex)) {
        // The offset passed on is the first row's rowNum, or the caller's offset when the list is
        // empty.
        handler.setColumns(queryText, myColumns.toArray(new TabularDataHandler.Column[myColumns.size()]), myRows.isEmpty() ? offset : myRows.get(0).rowNum);
        doAddRows(handler, myRows);
        handler.afterLastRowAdded(myRows.size());
      }
      callback.setDone();
      // The future is already complete when it is returned, so a caller's get() returns at once.
      result.set(null);
      return result;
    }

    /**
     * A hook that passes all rows in a single addRows call.
     */
    protected void doAddRows(TabularDataHandler handler, List<TabularDataHandler.Row> rows) {
      handler.addRows(rows);
    }
  }

  /**
   * Collects exported text in myStringBuilder. myMaxRow holds the last row number seen, for
   * progress text. mySelectedColumns holds the model indices of the exported columns, and
   * myFirstRowNum holds the offset of the first delivered row.
   */
  private static class Handler implements TabularDataHandler {
    final Project myProject;
    TabularDataAccessor myDataLoader;
    DefaultValuesExtractor myExtractor;
    @Nullable DatabaseTableLongInfo myTable;
    String myQueryText;
    TabularDataHandler.Column[] myInfos;
    StringBuilder myStringBuilder = new StringBuilder();
    ProgressIndicator myProgressIndicator;
    DatabaseDialect myDialect;
    String myTitle;
    int myMaxRow;
    int myResultSetIndex;
    int[] mySelectedColumns = ArrayUtil.EMPTY_INT_ARRAY;
    int myFirstRowNum;

    Handler(Project project) {
      myProject = project;
    }

    Handler(Project project, TableResultPanel resultPanel) {
      this(project);
      configure(resultPanel);
    }

    void setExtractor(@Nullable DefaultValuesExtractor extractor) {
      myExtractor = extractor;
    }

    /**
     * Takes the query, table, dialect and result-set index from the panel. It then chooses between
     * re-running the query and replaying the rows already in memory.
     */
    void configure(TableResultPanel resultPanel) {
      if (resultPanel == null) return;
      myQueryText = resultPanel.getQueryText();
      myTable = resultPanel.getDatabaseTable();
      myDialect = resultPanel.getDatabaseDialect();
      myResultSetIndex = resultPanel.getResultSetIndex();
      int columnCount = resultPanel.getTable().getColumnCount();
      // View column 0 is skipped. Columns 1..n-1 are mapped to model indices so the export follows
      // the on-screen order; for example, 4 view columns give view {1,2,3}.
      int[] view = new int[columnCount - 1];
      for (int i = 0; i < columnCount - 1; i++) {
        view[i] = i + 1;
      }
      mySelectedColumns = resultPanel.toModel(view, false);

      // If the panel shows only part of the result, the data is reloaded through the panel's
      // loader. For example, page 1..100 of 500 is reloaded, while page 1..100 of 100 replays a
      // copy of the in-memory rows.
      if (resultPanel.getPageStart() != 1 || resultPanel.getPageEnd() != resultPanel.getTotal()) {
        myDataLoader = resultPanel.getDataLoader();
      }
      else {
        final OutputHandler outputHandler = resultPanel.getDataLoader().getOutputHandler();
        List<TabularDataHandler.Column> columns = resultPanel.getColumns();
        ArrayList<TabularDataHandler.Row> rows = new ArrayList<TabularDataHandler.Row>(resultPanel.getRows());
        // Returns the panel loader's output handler, so FileHandler reports write errors to the
        // same place.
        myDataLoader = new MockTabularDataAccessor(columns, rows, myResultSetIndex){
          @Override
          public OutputHandler getOutputHandler() {
            return outputHandler;
          }
        };
      }
    }

    /**
     * Only a LocalDataSource delegate is accepted. Otherwise the method returns without a loader,
     * and canExecute fails.
     */
    void configure(DbTableElement table) {
      final Object delegate = table == null ? null : table.getDataSource().getDelegate();
      final LocalDataSource dataSource = delegate instanceof LocalDataSource? (LocalDataSource)delegate : null;
      if (dataSource == null) return;

      myTable = (DatabaseTableLongInfo)table.getDelegate();
      myResultSetIndex = 1;
      myDialect = DbImplUtil.getTableDialect(table);
      // Exports the whole table by running a select-all query built for the table's dialect and
      // reading result set 1.
      myQueryText = DbImplUtil.createSelectAllQuery(myTable, myDialect).getStatement();
      final JdbcEngine jdbcEngine = new JdbcEngine(myProject, dataSource, null);
      // The engine is routed back to this handler, so its row callbacks build the export, and its
      // errors become notifications titled with myTitle.
      jdbcEngine.setOutputHandler(new OutputHandler.EmptyOutputHandlerEx() {
        @NotNull
        @Override
        public TabularDataHandler getTabularDataHandler() {
          final Handler handler = Handler.this;

          return handler;
        }

        @Override
        public void error(String message, Throwable throwable) {
          // The message is preferred. If it is absent, the user stack trace is used; if both are
          // absent, the text is null.
          String errorMessage = message != null ? message :
                                throwable != null ? ExceptionUtil.getUserStackTrace(throwable, DataSourceUiUtil.LOG) :
                                null;
          DataSourceUiUtil.showNotification(myProject, myTitle, errorMessage, true);
        }
      });
      myDataLoader = jdbcEngine;
    }

    public boolean canExecute() {
      return myExtractor != null && myDataLoader != null && myQueryText != null;
    }

    @Override
    public boolean beforeSetColumns(int resultSetIndex) {
      return resultSetIndex == myResultSetIndex;
    }

    /**
     * Requires myProgressIndicator to be set already, by execute or by FileHandler's four-argument
     * constructor.
     */
    @Override
    public void setColumns(String queryText, Column[] columns, int offset) {
      myInfos = columns;
      myFirstRowNum = offset;

      myExtractor.appendHeader(myStringBuilder, myInfos, false, true, myDialect, mySelectedColumns);
      myProgressIndicator.setText("Saving data...");
    }

    @Override
    public void addRows(List<Row> rows) {
      // Throws ProcessCanceledException if the user has cancelled, which stops the export between
      // batches.
      myProgressIndicator.checkCanceled();
      if (rows.isEmpty()) return;
      myMaxRow = rows.get(rows.size() - 1).rowNum;
      // A line separator goes only before batches after the first. For example, with offset 1 the
      // first batch starting at row 1 gets none, and a batch starting at row 101 gets one.
      if (rows.get(0).rowNum > myFirstRowNum) {
        myStringBuilder.append(myExtractor.getLineSeparator());
      }
      myExtractor.extractValues(myStringBuilder, myInfos, rows, myDialect, mySelectedColumns);
    }

    @Override
    public void afterLastRowAdded(int currentSize) {
      myExtractor.appendFooter(myStringBuilder);
    }

    /**
     * Runs the load in a background task titled myTitle.
     */
    public void execute() {
      ProgressManager.getInstance().run(new Task.Backgroundable(myProject, myTitle) {
        public void run(@NotNull ProgressIndicator indicator) {
          // Stored before loading starts, because setColumns and addRows write progress text to
          // it.
          myProgressIndicator = indicator;
          indicator.setText("Running query...");
          indicator.setIndeterminate(true);
          final ActionCallback callback = new ActionCallback();
          try {
            // The get() blocks the task's thread until the loader has delivered every callback, so
            // progress stays visible until the export is written.
            myDataLoader.loadData(myQueryText, 0, true, Handler.this, callback, null).get();
          }
          catch (InterruptedException e) {
            // ignore
          }
          catch (ExecutionException e) {
            // ignore
          }
        }
      });
    }

    @Override
    public void handleError(@NotNull Throwable e, Object source) {
      DataSourceUiUtil.showNotification(myProject, myTitle, e.getMessage(), true);
    }

    @Override
    public int getPageSize() {
      return 0;
    }
  }

  /**
   * Builds the whole export in memory and puts it on the clipboard after the footer.
   */
  public static class ClipboardHandler extends Handler {
    public ClipboardHandler(AnActionEvent e) {
      super(e.getProject(), TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext()));
      myTitle = "Copy " + (myTable == null ? "query result" : "'" + myTable.getName() + "' data ") + " to clipboard";
    }

    @Override public void addRows(List<Row> rows) {
      super.addRows(rows);
      // Shows the last row number and the text length built so far.
      myProgressIndicator.setText2(myMaxRow + " rows / " + ExternalObjectConverter.getLengthString(myStringBuilder.length()) + " characters loaded");
    }

    @Override public void afterLastRowAdded(int currentSize) {
      super.afterLastRowAdded(currentSize);
      String str = myStringBuilder.toString();
      // Any extension containing "htm" is copied as a TextTransferable; everything else is copied
      // as a plain StringSelection.
      boolean htmlNeeded = myExtractor.getFileExtension().contains("htm");
      CopyPasteManager.getInstance().setContents(htmlNeeded? new TextTransferable(str) : new StringSelection(str));

    }
  }

  /**
   * Writes the export to a file in pieces, clearing the builder after each write so memory holds
   * at most one batch.
   */
  public static class FileHandler extends Handler {
    /**
     * Set by canExecute from the save dialog, or passed directly to the four-argument constructor.
     */
    private File myFile;

    FileHandler(AnActionEvent e) {
      super(e.getProject(), TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext()));
      myTitle = "Copy " + (myTable == null ? "query result" : "'" + myTable.getName() + "' data ") + " to file";
    }

    FileHandler(@NotNull DbTableElement element) {
      super(element.getProject());
      configure(element);
      myTitle = "Save '" + element.getName() + "' data to file";
    }

    /**
     * Sets the file, dialect and extractor directly and supplies an EmptyProgressIndicator so the
     * callbacks can write progress text without execute. No data loader is set here.
     */
    public FileHandler(Project project, File file, DatabaseDialect dialect, DefaultValuesExtractor extractor) {
      super(project);
      myFile = file;
      myDialect = dialect;
      myExtractor = extractor;
      myProgressIndicator = new EmptyProgressIndicator();
    }

    public boolean canExecute() {
      if (!super.canExecute()) return false;
      final FileSaverDialog dialog =
        FileChooserFactory.getInstance().createSaveFileDialog(
          new FileSaverDescriptor("Save Data To File", "Save all table data to file"), myProject);
      final VirtualFile baseDir = myProject.getBaseDir();
      // The suggested name is the table name or the first 40 characters of the query, sanitized,
      // plus the extractor's extension. For example, a "csv" extension gives "orders.csv".
      String preferredName = myTable == null ? myQueryText.substring(0, Math.min(40, myQueryText.length())) : myTable.getName();
      preferredName = FileUtil.sanitizeFileName(preferredName) + "." + myExtractor.getFileExtension();
      final VirtualFileWrapper wrapper = dialog.save(baseDir, preferredName);
      final VirtualFile virtualFile = wrapper == null ? null : wrapper.getVirtualFile(true);
      // Returns false if the dialog was cancelled, no file could be obtained, or the file could
      // not be made writable.
      if (virtualFile == null || !ReadonlyStatusHandler.ensureFilesWritable(myProject, virtualFile)) return false;
      myFile = wrapper.getFile();
      return true;
    }

    @Override public void setColumns(String queryText, Column[] columns, int offset) {
      super.setColumns(queryText, columns, offset);
      // The first write passes append=false, so the header replaces any existing content; later
      // writes append.
      flushToFile(false);
    }

    @Override public void addRows(List<Row> rows) {
      super.addRows(rows);
      flushToFile(true);
    }

    @Override public void afterLastRowAdded(int currentSize) {
      super.afterLastRowAdded(currentSize);
      flushToFile(true);
      // Refreshes the file in the virtual file system so the IDE sees the new content.
      VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(myFile);
      if (virtualFile != null) virtualFile.refresh(true, false);
    }

    private void flushToFile(boolean append) {
      try {
        String str = myStringBuilder.toString();
        // Writes the builder's contents as UTF-8, then empties the builder so the next flush
        // writes only new text.
        FileUtil.writeToFile(myFile, str.getBytes(CharsetToolkit.UTF8_CHARSET), append);
        myStringBuilder.setLength(0);
        myProgressIndicator.setText2(myMaxRow + " rows / " + ExternalObjectConverter.getLengthString(myFile.length()) + " bytes saved");
      }
      catch (IOException e) {
        // On failure the error goes to the loader's output handler, and ProcessCanceledException
        // stops the loading.
        myDataLoader.getOutputHandler().error(e.getLocalizedMessage(), e);
        throw new ProcessCanceledException();
      }
    }
  }
}
