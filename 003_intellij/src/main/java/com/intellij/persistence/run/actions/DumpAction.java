/*
 * Exports a table's or a query result's data as text, either to the clipboard or to a file, using
 * the extractor created by a paired CopyAction. Each action builds a Handler from one of two
 * sources: the result panel in the data context, or a single table selected in the database view,
 * which gets a JDBC engine running a select-all query. The handler acts as the TabularDataHandler.
 * execute starts a background task that calls loadData, and the loader then calls
 * beforeSetColumns, setColumns, addRows and afterLastRowAdded in turn, which append header, rows
 * and footer to one shared StringBuilder. ClipboardHandler puts the whole text on the clipboard at
 * the end, while FileHandler flushes the builder to the chosen file after each step.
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

public abstract class DumpAction extends DumbAwareAction {
  /**
   * Paired copy action that supplies the presentation, the per-table availability test and the
   * extractor that formats the output.
   */
  protected final CopyAction myCopyAction;

  public DumpAction(CopyAction copyAction) {
    myCopyAction = copyAction;
    // Copies text and icon so the dump action looks the same as its copy action.
    getTemplatePresentation().copyFrom(myCopyAction.getTemplatePresentation());
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(isAvailable(e.getDataContext()));
  }

  /**
   * With a result panel in the context, the action is enabled only if the panel has data and the
   * copy action accepts its table. Without one, exactly one connectable table must be selected in
   * the database view, so selecting two tables disables the action.
   */
  public boolean isAvailable(DataContext dataContext) {
    TableResultPanel panel = TableResultPanel.TABLE_PANEL_KEY.getData(dataContext);
    if (panel != null) {
      if (panel.isEmpty()) return false;
      return myCopyAction.isAvailable(panel.getDatabaseTable());
    } else {
      Set<DbTableElement> tables = DatabaseView.getSelectedElements(dataContext, DbTableElement.class);
      DbTableElement table = tables.size() == 1 ? ContainerUtil.getFirstItem(tables) : null;
      return table != null && DbImplUtil.canConnectTo(table) && myCopyAction.isAvailable(table);
    }
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Handler handler = getHandler(e);
    if (handler == null) return;
    // The extractor must be set before canExecute, which requires it to be non-null; FileHandler
    // also reads its file extension to build the default file name.
    handler.setExtractor(myCopyAction.createExtractor(handler.myTable));

    // For FileHandler this step shows the save dialog, and cancelling it stops the export here.
    if (handler.canExecute()) {
      handler.execute();
    }
  }

  @Nullable
  protected abstract Handler getHandler(AnActionEvent e);

  public static class DumpToFile extends DumpAction {
    public DumpToFile(CopyAction action) {
      super(action);
    }

    @Override
    protected Handler getHandler(AnActionEvent e) {
      // Uses the first table selected in the database view; if none is selected, the handler is
      // built from the result panel in the event.
      DbTableElement table = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbTableElement.class));
      return table == null ? new FileHandler(e) : new FileHandler(table);
    }
  }

  static class DumpToClipboard extends DumpAction {
    public DumpToClipboard(CopyAction copyAction) {
      super(copyAction);
    }

    @Override
    protected ClipboardHandler getHandler(AnActionEvent e) {
      return new ClipboardHandler(e);
    }
  }

  /**
   * Shared state for one export run; the loader calls the TabularDataHandler methods on it in
   * order and each appends to myStringBuilder.
   */
  private static class Handler implements TabularDataHandler {
    final Project myProject;
    TabularDataAccessor myDataLoader;
    DefaultValuesExtractor myExtractor;
    @Nullable DatabaseTableLongInfo myTable;
    String myQueryText;
    /**
     * Column descriptions received in setColumns and passed on to every extractor call.
     */
    Column[] myInfos;
    StringBuilder myStringBuilder = new StringBuilder();
    ProgressIndicator myProgressIndicator;
    DatabaseDialect myDialect;
    String myTitle;
    /**
     * Row number of the last row received so far, shown in the progress text.
     */
    int myMaxRow;
    int myResultSetIndex;
    /**
     * Model indexes of the columns handed to the extractor; stays empty unless configured from a
     * result panel.
     */
    int[] mySelectedColumns = ArrayUtil.EMPTY_INT_ARRAY;
    /**
     * Number of the first row delivered; only batches starting after it get a line separator in
     * front.
     */
    int myFirstRowNum;

    Handler(Project project) {
      myProject = project;
    }

    Handler(Project project, TableResultPanel panel) {
      this(project);
      configure(panel);
    }

    void setExtractor(@Nullable DefaultValuesExtractor extractor) {
      myExtractor = extractor;
    }

    /**
     * A null panel leaves query and loader unset, so canExecute returns false.
     */
    void configure(TableResultPanel resultPanel) {
      if (resultPanel == null) return;
      myQueryText = resultPanel.getQueryText();
      myTable = resultPanel.getDatabaseTable();
      myDialect = resultPanel.getDatabaseDialect();
      myResultSetIndex = resultPanel.getResultSetIndex();

      // View column 0 is skipped: with 4 view columns, indexes 1, 2 and 3 are mapped to model
      // indexes by toModel.
      int modelColumnCount = resultPanel.getTable().getColumnCount();
      int[] viewColumns = new int[modelColumnCount - 1];
      for (int i = 0; i < modelColumnCount - 1; i ++) {
        viewColumns[i] = i + 1;
      }
      mySelectedColumns = resultPanel.toModel(viewColumns, false);

      // If the panel shows only part of the result, for example rows 101–200 of 500, the panel's
      // own loader re-runs the query to get every row. Otherwise the rows already loaded are
      // replayed by a mock accessor without querying again.
      if (resultPanel.getPageStart() != 1 || resultPanel.getPageEnd() != resultPanel.getTotal()) {
        myDataLoader = resultPanel.getDataLoader();
        return;
      }

      final OutputHandler outputHandler = resultPanel.getDataLoader().getOutputHandler();
      final List<Column> columns = resultPanel.getColumns();
      // A new list, so later changes to the panel's row list do not alter what gets exported.
      final ArrayList<Row> rows = new ArrayList<Row>(resultPanel.getRows());
      // Overrides getOutputHandler so that errors reach the panel's output handler instead of the
      // mock's no-op one.
      myDataLoader = new MockTabularDataAccessor(columns, rows, myResultSetIndex) {
        @Override
        public OutputHandler getOutputHandler() {
          return outputHandler;
        }
      };
    }

    /**
     * Works only for tables whose data source delegate is a LocalDataSource; for any other table
     * nothing is set and canExecute returns false.
     */
    void configure(DbTableElement table) {
      Object tableDelegate = table == null ? null : table.getDataSource().getDelegate();
      LocalDataSource dataSource = tableDelegate instanceof LocalDataSource ? (LocalDataSource)tableDelegate : null;
      if (dataSource == null) return;
      myTable = (DatabaseTableLongInfo)table.getDelegate();
      // Result set 1 is the only one beforeSetColumns will accept for this query.
      myResultSetIndex = 1;
      myDialect = DbImplUtil.getTableDialect(table);
      myQueryText = DbImplUtil.createSelectAllQuery(myTable, myDialect).getStatement();
      final JdbcEngine engine = new JdbcEngine(myProject, dataSource, null);
      // UI callbacks are no-ops here; getTabularDataHandler returns this handler so the engine
      // feeds its rows here, and errors appear as notifications titled myTitle.
      engine.setOutputHandler(new OutputHandler.Ex() {
        @Override
        public void forceSelect() {
        }

        @Override
        public void scrollToEnd() {
        }

        @Override
        public void updatePendingRequests(int count) {
        }

        @NotNull
        @Override
        public TabularDataHandler getTabularDataHandler() {
          return Handler.this;
        }

        @Override
        public void print(String message) {
        }

        @Override
        public void error(String message, Throwable t) {
          // Uses the message if there is one, falls back to the user stack trace of the throwable,
          // and otherwise shows null text.
          String errorText = message != null ? message :
                             t != null ? ExceptionUtil.getUserStackTrace(t, DataSourceUiUtil.LOG) :
                             null;
          DataSourceUiUtil.showNotification(myProject, myTitle, errorText, true);
        }
      });
      myDataLoader = engine;
    }

    public boolean canExecute() {
      // Extractor, loader and query must all be present before a run starts.
      return myExtractor != null && myDataLoader != null && myQueryText != null;
    }

    @Override
    public boolean beforeSetColumns(int resultSetIndex) {
      // Accepts only the result set at myResultSetIndex, so other result sets of the same query
      // are skipped.
      return resultSetIndex == myResultSetIndex;
    }

    @Override
    public void setColumns(String queryText, Column[] infos, int firstRowNum) {
      myInfos = infos;
      myFirstRowNum = firstRowNum;
      // The header goes into the builder first; FileHandler flushes it before any rows arrive.
      myExtractor.appendHeader(myStringBuilder, myInfos, false, true, myDialect, mySelectedColumns);
      // Needs myProgressIndicator, which is set either by execute or by the FileHandler
      // constructor.
      myProgressIndicator.setText("Saving data...");
    }

    @Override
    public void addRows(List<Row> rows) {
      // Throws ProcessCanceledException once the user cancels, which stops the load.
      myProgressIndicator.checkCanceled();
      if (rows.isEmpty()) return;

      myMaxRow = rows.get(rows.size() - 1).rowNum;
      // Example with firstRowNum 1 and batches covering rows 1–100 and 101–200: the first batch
      // gets no separator and the second gets one before its rows.
      if (rows.get(0).rowNum > myFirstRowNum) {
        myStringBuilder.append(myExtractor.getLineSeparator());
      }
      myExtractor.extractValues(myStringBuilder, myInfos, rows, myDialect, mySelectedColumns);
    }

    @Override
    public void afterLastRowAdded(int total) {
      myExtractor.appendFooter(myStringBuilder);
    }

    @Override
    public void handleError(@NotNull Throwable e, Object source) {
      DataSourceUiUtil.showNotification(myProject, myTitle, e.getMessage(), true);
    }

    @Override
    public int getPageSize() {
      return 0;
    }

    public void execute() {
      // Runs the load as a cancellable background task titled myTitle; the indicator is stored so
      // the callbacks can update it.
      ProgressManager.getInstance().run(new Task.Backgroundable(myProject, myTitle) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          myProgressIndicator = indicator;
          indicator.setText("Running query...");
          indicator.setIndeterminate(true);
          ActionCallback callback = new ActionCallback();
          try {
            // Starts at offset 0, and get() blocks the task thread until the loader has delivered
            // all rows.
            myDataLoader.loadData(myQueryText, 0, true, Handler.this, callback, null).get();
          } catch (InterruptedException e) {
          } catch (ExecutionException e) {
          }
        }
      });
    }
  }

  /**
   * Keeps all output in memory and writes it to the clipboard only after the last row.
   */
  public static class ClipboardHandler extends Handler {
    public ClipboardHandler(AnActionEvent event) {
      super(event.getProject(), TableResultPanel.TABLE_PANEL_KEY.getData(event.getDataContext()));
      // Title used for the background task and for error notifications.
      myTitle = "Copy " + (myTable == null ? "query result" : "'" + myTable.getName() + "' data ") + " to clipboard";
    }

    @Override
    public void addRows(List<Row> rows) {
      super.addRows(rows);
      // Reports the row number reached and the current text length after each batch.
      myProgressIndicator.setText2(myMaxRow + " rows / " + ExternalObjectConverter.getLengthString(myStringBuilder.length()) + " characters loaded");
    }

    @Override
    public void afterLastRowAdded(int total) {
      super.afterLastRowAdded(total);
      final String data = myStringBuilder.toString();
      // If the extension contains "htm", the text goes through TextTransferable; any other format
      // is placed as a plain StringSelection.
      boolean html = myExtractor.getFileExtension().contains("htm");
      CopyPasteManager.getInstance().setContents(html ? new TextTransferable(data) : new StringSelection(data));
    }
  }

  /**
   * Writes to disk during the load and empties the builder after every write, so memory holds at
   * most one batch of text.
   */
  public static class FileHandler extends Handler {
    private File myFile;
    FileHandler(AnActionEvent event) {
      super(event.getProject(), TableResultPanel.TABLE_PANEL_KEY.getData(event.getDataContext()));
      myTitle = "Copy " + (myTable == null ? "query result" : "'" + myTable.getName() + "' data ") + " to file";
    }

    /**
     * Exports a whole table chosen in the database view through a JDBC select-all query.
     */
    FileHandler(@NotNull DbTableElement tableElement) {
      super(tableElement.getProject());
      configure(tableElement);
      myTitle = "Save '" + tableElement.getName() + "' data to file";
    }

    /**
     * For direct use with a known file, dialect and extractor: no dialog, and an
     * EmptyProgressIndicator so callbacks can report progress without execute having run.
     */
    public FileHandler(Project project, File file, DatabaseDialect dialect, DefaultValuesExtractor extractor) {
      super(project);
      myFile = file;
      myDialect = dialect;
      myExtractor = extractor;
      myProgressIndicator = new EmptyProgressIndicator();
    }

    @Override
    public boolean canExecute() {
      if (!super.canExecute()) return false;
      FileSaverDescriptor descriptor = new FileSaverDescriptor("Save Data To File", "Save all table data to file");
      FileSaverDialog fileSaverDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
      VirtualFile baseDir = myProject.getBaseDir();
      // With no table, the name comes from the first 40 characters of the query text; a
      // 15-character query is used whole.
      final String rawName =
        myTable == null ? myQueryText.substring(0, Math.min(40, myQueryText.length())) :
        myTable.getName();
      // The name is sanitized and then given the extractor's file extension.
      String fileName = FileUtil.sanitizeFileName(rawName) + "." + myExtractor.getFileExtension();
      VirtualFileWrapper wrapper = fileSaverDialog.save(baseDir, fileName);
      VirtualFile vFile = wrapper == null ?
                          (VirtualFile)null :
                          wrapper.getVirtualFile(true);
      // Goes ahead only if the dialog returned a file and that file could be made writable.
      if (vFile != null &&
          ReadonlyStatusHandler.ensureFilesWritable(myProject, vFile)) {
        myFile = wrapper.getFile();
        return true;
      }
      else {
        return false;
      }
    }

    @Override
    public void setColumns(String queryText, Column[] infos, int firstRowNum) {
      super.setColumns(queryText, infos, firstRowNum);
      // The header write uses append false, so an existing file is overwritten; every later write
      // appends.
      flushToFile(false);
    }

    @Override
    public void addRows(List<Row> rows) {
      super.addRows(rows);
      flushToFile(true);
    }

    @Override
    public void afterLastRowAdded(int total) {
      super.afterLastRowAdded(total);
      flushToFile(true);
      // Refreshes the virtual file system so the IDE sees the new file contents.
      VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(myFile);
      if (virtualFile != null) {
        virtualFile.refresh(true, false);
      }
    }

    private void flushToFile(boolean append) {
      try {
        String data = myStringBuilder.toString();
        // Writes the text as UTF-8, then clears the builder so the same text is not written twice.
        FileUtil.writeToFile(myFile, data.getBytes(CharsetToolkit.UTF8_CHARSET), append);
        myStringBuilder.setLength(0);
        myProgressIndicator.setText2(myMaxRow + " rows / " + ExternalObjectConverter.getLengthString(myFile.length()) + " bytes saved");
      }
      catch (IOException ioe) {
        // Reports an I/O failure through the loader's output handler, then throws
        // ProcessCanceledException to abort the rest of the load.
        myDataLoader.getOutputHandler().error(ioe.getLocalizedMessage(), ioe);
        throw new ProcessCanceledException();
      }
    }
  }

  /**
   * Visible only when exactly one connectable table is selected. Its children wrap each CopyAction
   * in a DumpToFile and pass any other action through unchanged, followed by a separator and the
   * copy settings action.
   */
  public static class FileGroup extends ActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      Set<DbTableElement> tables = DatabaseView.getSelectedElements(e.getDataContext(), DbTableElement.class);
      DbTableElement table = tables.size() == 1 ? ContainerUtil.getFirstItem(tables) : null;
      e.getPresentation().setVisible(table != null && DbImplUtil.canConnectTo(table));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      ArrayList<AnAction> result = new ArrayList<AnAction>();

      for (AnAction anAction : CopyAction.getCopyActions()) {
        result.add(anAction instanceof CopyAction ? new DumpToFile((CopyAction)anAction) : anAction);
      }
      result.add(Separator.getInstance());
      result.add(ActionManager.getInstance().getAction("Console.TableResult.Copy.Settings"));
      return ArrayUtil.toObjectArray(result, AnAction.class);
    }
  }

  /**
   * Replays rows already in memory as one synchronous batch and serves as its own no-op output
   * handler.
   */
  public static class MockTabularDataAccessor implements TabularDataAccessor, OutputHandler {
    private final List<TabularDataHandler.Column> myColumns;
    private final List<TabularDataHandler.Row> myRows;
    private int myResultSetIndex;

    public MockTabularDataAccessor(List<TabularDataHandler.Column> columns, List<TabularDataHandler.Row> rows, int resultSetIndex) {
      myColumns = columns;
      myRows = rows;
      myResultSetIndex = resultSetIndex;
    }

    @Override
    public Future<?> loadData(String queryText,
                              int offset,
                              boolean tableMode,
                              TabularDataHandler rc,
                              ActionCallback callback,
                              Object context) {
      FutureResult<Object> result = new FutureResult<Object>();
      // If the handler rejects this result set index, nothing is delivered, but the callback and
      // future still complete.
      if (rc.beforeSetColumns(myResultSetIndex)) {
        // The first row's number is passed as the handler's first row number.
        rc.setColumns(queryText, myColumns.toArray(new TabularDataHandler.Column[myColumns.size()]), myRows.isEmpty() ? offset : myRows.get(0).rowNum);
        doAddRows(rc, myRows);
        // The total passed on is the number of rows replayed.
        rc.afterLastRowAdded((myRows.size()));
      }
      // Completes before returning, so get() in execute returns at once.
      callback.setDone();
      result.set(null);
      return result;
    }

    /**
     * Delivers all rows in a single addRows call; subclasses can override this to deliver them
     * differently.
     */
    protected void doAddRows(TabularDataHandler rc, List<TabularDataHandler.Row> rows) {
      rc.addRows(rows);
    }

    @Override
    public OutputHandler getOutputHandler() {
      return this;
    }

    @Override
    public void print(String message) {
    }

    @Override
    public void error(String message, @Nullable Throwable t) {
    }
  }
}
