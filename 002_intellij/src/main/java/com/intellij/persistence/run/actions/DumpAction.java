/*
 * Exports table data as text, either to the clipboard or streamed into a file, in the format of
 * the extractor that the wrapped CopyAction creates. Each action builds a Handler. The Handler is
 * configured in one of two ways: from a result panel, replaying in-memory rows when the panel
 * shows every row and using the panel's loader otherwise, or from a selected table, running a
 * select-all query through a JdbcEngine. The action then sets the extractor, checks canExecute,
 * and calls execute. execute starts a background load whose callbacks (beforeSetColumns,
 * setColumns, addRows, afterLastRowAdded) append header, rows and footer to one shared
 * StringBuilder. FileHandler writes that buffer to disk after each callback, while
 * ClipboardHandler keeps it whole and copies it at the end.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionGroup;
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
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.console.DataExportPropertiesComponent;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.view.DatabaseViewActionsHelper;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.NotNullFunction;
import com.intellij.util.PlatformIcons;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.TextTransferrable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the dump actions: subclasses only decide which Handler to build, while availability and
 * output format come from the wrapped copy action.
 */
public abstract class DumpAction extends DumbAwareAction {
  
  /**
   * Supplies the presentation, the availability rule and the extractor (output format) for this
   * dump action.
   */
  protected final CopyAction myCopyAction;

  public DumpAction(CopyAction copyAction) {
    myCopyAction = copyAction;
    // Copies the copy action's text and icon so both actions look alike.
    getTemplatePresentation().copyFrom(myCopyAction.getTemplatePresentation());
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(isAvailable(e.getDataContext()));
  }

  /**
   * A result panel in the context takes precedence and must hold at least one row and one column;
   * otherwise the first selected table must be connectable. In both cases the copy action must
   * accept the table, and for a panel that table can be null, which the handlers treat as a query
   * result.
   */
  public boolean isAvailable(DataContext dataContext) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(dataContext);
    if (resultPanel != null) {
      return resultPanel.getRowCount() > 0 && resultPanel.getColumns().length > 0 &&
          myCopyAction.isAvailable(resultPanel.getDatabaseTable());
    }
    DbTableElement table = ContainerUtil.getFirstItem(DatabaseViewActionsHelper.getSelectedElementsByType(dataContext, DbTableElement.class));
    return table != null && DbImplUtil.canConnectTo(table) && myCopyAction.isAvailable(table);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Handler handler = getHandler(e);
    if (handler == null) {
      return;
    }
    // The extractor has to be set before canExecute, because canExecute requires it;
    // handler.myTable is read here because the handler has already configured itself in its
    // constructor.
    handler.setExtractor(myCopyAction.createExtractor(handler.myTable));
    // canExecute is false when configuration left no loader or query, and for files also when the
    // save dialog is cancelled.
    if (handler.canExecute()) {
      handler.execute();
    }
  }

  @Nullable
  protected abstract Handler getHandler(AnActionEvent e);

  static class DumpToClipboard extends DumpAction {
    public DumpToClipboard(CopyAction copyAction) {
      super(copyAction);
    }

    @Override
    protected ClipboardHandler getHandler(AnActionEvent e) {
      return new ClipboardHandler(e);
    }
  }

  public static class DumpToFile extends DumpAction {

    public DumpToFile(CopyAction action) {
      super(action);
    }

    @Override
    protected Handler getHandler(AnActionEvent e) {
      // A table selected in the database view wins over a result panel; without one, the handler
      // is built from the panel in the event context.
      DbTableElement table = ContainerUtil.getFirstItem(DatabaseViewActionsHelper.getSelectedElementsByType(e.getDataContext(), DbTableElement.class));
      return table == null ? new FileHandler(e) : new FileHandler(table);
    }
  }

  /**
   * Collects exported text as a TabularDataHandler. Fields are filled by configure or by the
   * subclass constructors, and are then read by the loader's callbacks inside the task started by
   * execute.
   */
  private static class Handler implements TabularDataHandler {
    
    final Project myProject;
    TabularDataAccessor myDataLoader;
    DefaultValuesExtractor myExtractor;

    @Nullable
    DatabaseTableLongInfo myTable;
    /**
     * Query that the loader runs; if it stays null, canExecute returns false.
     */
    String myQueryText;
    Column[] myInfos;
    StringBuilder myStringBuilder = new StringBuilder();
    ProgressIndicator myProgressIndicator;
    DatabaseDialect myDialect;
    String myTitle;
    /**
     * Row number of the last row appended so far, shown in the progress text.
     */
    int myMaxRow;
    /**
     * Only the result set with this index is exported; beforeSetColumns compares against it.
     */
    int myResultSetIndex;
    /**
     * Model indices of the columns to export, in view order; empty until configure fills it.
     */
    int[] mySelectedColumns = ArrayUtil.EMPTY_INT_ARRAY;
    int myFirstRowNum;

    Handler(Project project) {
      myProject = project;
    }

    Handler(Project project, TableResultPanel resultPanel) {
      this(project);
      configure(resultPanel);
    }

    /**
     * A null extractor makes canExecute fail; otherwise the project's saved export settings are
     * applied to it.
     */
    void setExtractor(@Nullable DefaultValuesExtractor extractor) {
      myExtractor = extractor;
      if (extractor == null) return;
      PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(myProject);
      DataExportPropertiesComponent.restoreExporterProperties(myExtractor, propertiesComponent);
    }

    void configure(TableResultPanel resultPanel) {
      // With no panel, the handler stays unconfigured, so canExecute returns false.
      if (resultPanel == null) return;
      myQueryText = resultPanel.getQueryText();
      myTable = resultPanel.getDatabaseTable();
      myDialect = resultPanel.getDatabaseDialect();
      myResultSetIndex = resultPanel.getResultSetIndex();
      // View column 0 is skipped (count minus one, indices starting at 1): 4 view columns give
      // view indices 1, 2, 3, which toModel maps to model indices.
      int columns = resultPanel.getTable().getColumnCount() - 1;
      int[] modelIndices = new int[columns];
      for (int i = 0; i < columns; i++) modelIndices[i] = 1 + i;
      mySelectedColumns = resultPanel.toModel(modelIndices, false);
      // When the page covers rows 1 through the total, every row is already in memory and is
      // replayed without re-running the query; the row list is copied into a new ArrayList first.
      if (resultPanel.getPageStart() == 1 && resultPanel.getPageEnd() == resultPanel.getTotal()) {
        Column[] infos = resultPanel.getColumns();
        List<Row> rows = new ArrayList<Row>(resultPanel.getRows());
        myDataLoader = new MockTabularDataAccessor(infos, rows, myResultSetIndex);
      }
      else {
        // The panel holds only part of the rows, so the query is run again through the panel's own
        // loader to fetch all of them.
        myDataLoader = resultPanel.getDataLoader();
      }
    }

    void configure(DbTableElement table) {
      // Only a LocalDataSource is used; for anything else nothing is set and canExecute returns
      // false.
      Object delegate = table == null ? null : table.getDataSource().getDelegate();
      LocalDataSource dataSource = delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
      if (dataSource == null) return;
      myTable = (DatabaseTableLongInfo)table.getDelegate();
      // A plain select yields one result set, numbered 1.
      myResultSetIndex = 1;
      myDialect = DbImplUtil.getTableDialect(table);
      myQueryText = DbImplUtil.createSelectAllQuery(myTable, myDialect).generate();

      // The engine reports through this output handler: console output is ignored, tabular data
      // goes to this Handler, and errors become notifications titled with myTitle, which the
      // constructor sets after configure but before any load.
      JdbcEngine engine = new JdbcEngine(myProject, dataSource, null);
      engine.setOutputHandler(new OutputHandler.Ex() {
        @Override
        public void print(String s) {
        }

        @Override
        public void updatePendingRequests(int count) {
        }

        @Override
        public void scrollToEnd() {
        }

        @Override
        public void forceSelect() {
        }

        @NotNull
        @Override
        public TabularDataHandler getTabularDataHandler() {
          return Handler.this;
        }

        @Override
        public void error(String message, Throwable t) {
          // Without a message, a user-level stack trace of the throwable is shown instead.
          if (message == null && t != null) {
            message = ExceptionUtil.getUserStackTrace(t, DataSourceUiUtil.LOG);
          }
          DataSourceUiUtil.showNotification(myProject, myTitle, message, true);
        }
      });
      myDataLoader = engine;
    }

    public boolean canExecute() {
      return myExtractor != null && myDataLoader != null && myQueryText != null;
    }

    /**
     * Returning false for other result sets makes the loader skip them.
     */
    public boolean beforeSetColumns(int resultSetIndex) {
      return resultSetIndex == myResultSetIndex;
    }

    /**
     * Writes the header for the selected columns only; myProgressIndicator must already be set,
     * which execute does before loading.
     */
    public void setColumns(String idString, Column[] columns, int firstRowNum) {
      myInfos = columns;
      myFirstRowNum = firstRowNum;
      myExtractor.appendHeader(myStringBuilder, myInfos, false, true, myDialect, mySelectedColumns);
      myProgressIndicator.setText("Saving data...");
    }

    /**
     * Checks for cancellation first. A line separator goes before each batch whose first row is
     * past the first row, so batches join without a leading separator: with first row 1, batches
     * 1-100 and 101-200 get one separator before row 101.
     */
    public void addRows(List<Row> rows) {
      myProgressIndicator.checkCanceled();
      if (rows.isEmpty()) return;
      myMaxRow = rows.get(rows.size() - 1).rowNum;
      if (rows.get(0).rowNum > myFirstRowNum) myStringBuilder.append(myExtractor.getLineSeparator());
      myExtractor.extractValues(myStringBuilder, myInfos, rows, myDialect, mySelectedColumns);
    }

    public void rowDeleted(int rowIndex) {
    }

    public void rowUpdated(Row row, int columnIndex) {
    }

    public Object convertObject(Object o, Column column) {
      return o;
    }

    public int getPageSize() {
      return 0;
    }

    /**
     * The footer closes the output after the last batch.
     */
    public void afterLastRowAdded(int rowsLoaded) {
      myExtractor.appendFooter(myStringBuilder);
    }

    /**
     * Runs the load as a background task titled myTitle; get() blocks that task until the loader
     * finishes, so all callbacks run before the task ends. InterruptedException and
     * ExecutionException are caught and ignored.
     */
    public void execute() {
      ProgressManager.getInstance().run(new Task.Backgroundable(myProject, myTitle) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          // Stored so that the callbacks can report progress and check for cancellation.
          myProgressIndicator = indicator;
          indicator.setText("Running query...");
          indicator.setIndeterminate(true);
          ActionCallback actionCallback = new ActionCallback();
          try {
            myDataLoader.loadData(myQueryText, 0, true, Handler.this, actionCallback).get();
          }
          catch (InterruptedException ignored) {
          }
          catch (ExecutionException ignored) {
          }
        }
      });
    }
  }

  /**
   * Streams the export into a file: after each callback the buffer is written and cleared, so the
   * buffer holds at most one batch at a time.
   */
  public static class FileHandler extends Handler {
    private File myFile;

    FileHandler(AnActionEvent e) {
      super(e.getProject(), TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext()));
      myTitle = "Copy " + (myTable == null ? "query result" : "'" + myTable.getName() + "' data ") + " to file";
    }

    FileHandler(@NotNull DbTableElement table) {
      super(table.getProject());
      configure(table);
      myTitle = "Save '" + table.getName() + "' data to file";
    }

    /**
     * Configured directly by a caller, with no data loader or query set here. An
     * EmptyProgressIndicator is assigned so the callbacks can run without execute.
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
      File myFile;
      VirtualFile baseDir = myProject.getBaseDir();

      FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(
        new FileSaverDescriptor("Save Data To File", "Save all table data to file"), myProject);
      // The default file name is the table name, or the first 40 characters of the query,
      // sanitized, plus the extractor's extension; for example, table orders with extension csv
      // gives orders.csv.
      String text = myTable == null ? myQueryText.substring(0, Math.min(40, myQueryText.length())) : myTable.getName();
      String fileName = FileUtil.sanitizeFileName(text) + "." + myExtractor.getFileExtension();
      // A null wrapper means the dialog was cancelled.
      VirtualFileWrapper wrapper = dialog.save(baseDir, fileName);
      VirtualFile virtualFile = wrapper == null ? null : wrapper.getVirtualFile(true);
      // Also fails when the chosen file cannot be made writable.
      if (virtualFile != null && ReadonlyStatusHandler.ensureFilesWritable(myProject, virtualFile)) {
        myFile = wrapper.getFile();
      }
      else {
        return false;
      }
      // The local variable shadows the field, so the chosen file is stored explicitly here.
      this.myFile = myFile;
      return true;
    }

    @Override
    public void setColumns(String idString, Column[] columns, int firstRowNum) {
      super.setColumns(idString, columns, firstRowNum);
      // Passing false overwrites any existing file; every later flush appends.
      flushToFile(false);
    }

    @Override
    public void addRows(List<Row> rows) {
      super.addRows(rows);
      flushToFile(true);
    }

    @Override
    public void afterLastRowAdded(int rowsLoaded) {
      super.afterLastRowAdded(rowsLoaded);
      flushToFile(true);
      // Refreshes the file so the IDE's virtual file system sees the new content.
      VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(myFile);
      if (virtualFile != null) {
        virtualFile.refresh(true, false);
      }
    }

    /**
     * Writes the buffer as UTF-8 and then empties it. On an IOException the error goes to the
     * loader's output handler, or to a notification if there is none, and ProcessCanceledException
     * aborts the load.
     */
    private void flushToFile(boolean append) {
      try {
        String result = myStringBuilder.toString();
        FileUtil.writeToFile(myFile, result.getBytes(CharsetToolkit.UTF8_CHARSET), append);
        myStringBuilder.setLength(0);
        myProgressIndicator.setText2(myMaxRow + " rows / " + ExternalObjectConverter.getLengthString(myFile.length()) + " bytes saved");
      }
      catch (IOException ex) {
        OutputHandler outputHandler = myDataLoader.getOutputHandler();
        if (outputHandler != null) outputHandler.error(ex.getLocalizedMessage(), ex);
        else DataSourceUiUtil.showNotification(myProject, myTitle, ex.getLocalizedMessage(), true);
        throw new ProcessCanceledException();
      }
    }
  }
  
  /**
   * Keeps the whole export in memory and places it on the clipboard at the end.
   */
  public static class ClipboardHandler extends Handler {

    public ClipboardHandler(AnActionEvent e) {
      super(e.getProject(), TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext()));
      myTitle = "Copy " + (myTable == null ? "query result" : "'" + myTable.getName() + "' data ") + " to clipboard";
    }

    @Override
    public void addRows(List<Row> rows) {
      super.addRows(rows);
      // Progress here counts buffered characters, not bytes on disk.
      myProgressIndicator.setText2(myMaxRow + " rows / " + ExternalObjectConverter.getLengthString(myStringBuilder.length()) + " characters loaded");
    }

    @Override
    public void afterLastRowAdded(int rowsLoaded) {
      super.afterLastRowAdded(rowsLoaded);
      String string = myStringBuilder.toString();
      CopyPasteManager.getInstance().setContents(new TextTransferrable(string, string));
    }
  }

  /**
   * Replays rows held in memory through the handler callbacks synchronously, inside loadData; the
   * returned future is already completed.
   */
  public static class MockTabularDataAccessor implements TabularDataAccessor {
    private final TabularDataHandler.Column[] myColumns;
    private final List<TabularDataHandler.Row> myRows;
    private int myResultSetIndex;

    public MockTabularDataAccessor(TabularDataHandler.Column[] columns, List<TabularDataHandler.Row> rows, int resultSetIndex) {
      myColumns = columns;
      myRows = rows;
      myResultSetIndex = resultSetIndex;
    }

    public Future<?> loadData(String queryText, int forcedPageSize, boolean forcePageSize1, TabularDataHandler handler, ActionCallback done) {
      FutureResult<Object> result = new FutureResult<Object>();
      // If the handler rejects this result set, no callbacks run, but done is still signalled.
      if (handler.beforeSetColumns(myResultSetIndex)) {
        // The first row number comes from the first row, or is forcedPageSize when there are no
        // rows.
        handler.setColumns(queryText, myColumns, myRows.isEmpty() ? forcedPageSize : myRows.get(0).rowNum);
        doAddRows(handler, myRows);
        handler.afterLastRowAdded(myRows.size());
      }
      done.setDone();
      result.set(null);
      return result;
    }

    protected void doAddRows(TabularDataHandler handler, List<TabularDataHandler.Row> rows) {
      handler.addRows(rows);
    }

    /**
     * Returns null, so FileHandler falls back to a notification when a write fails.
     */
    public OutputHandler getOutputHandler() {
      return null;
    }

    public void cancelPendingRequests() {
    }
  }
  
  /**
   * Visible only when a selected table can be connected to.
   */
  public static class FileGroup extends ActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      DbTableElement table = ContainerUtil.getFirstItem(
        DatabaseViewActionsHelper.getSelectedElementsByType(e.getDataContext(), DbTableElement.class));
      e.getPresentation().setVisible(table != null && DbImplUtil.canConnectTo(table));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      // One DumpToFile per copy action, followed by a separator and the settings action; the
      // children are built anew on each call.
      AnAction[] children = ContainerUtil
        .map2Array(CopyAction.getCopyActions(), AnAction.class, new NotNullFunction<CopyAction, AnAction>() {
          @NotNull
          @Override
          public AnAction fun(CopyAction copyAction) {
            return new DumpToFile(copyAction);
          }
        });
      return ArrayUtil.mergeArrays(children, new AnAction[]{Separator.getInstance(), new ShowExportSettings()});
    }
  }

  public static class ShowExportSettings extends DumbAwareAction {

    protected ShowExportSettings() {
      super("_Export Settings...", null, PlatformIcons.PROPERTIES_ICON);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Project project = e.getProject();
      // Loads the saved settings into the form and stores them back only on OK; setExtractor
      // applies these same stored properties to each extractor.
      PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(project);
      DataExportPropertiesComponent component = new DataExportPropertiesComponent();
      component.restoreProperties(propertiesComponent);
      DialogBuilder builder = new DialogBuilder(project);
      builder.setDimensionServiceKey("com.intellij.persistence.database.editor.DatabaseTableEditorPropertiesDialog");
      builder.setCenterPanel(component.getComponent());
      builder.setTitle("Export Settings");
      builder.setHelpId("reference.data.sources.table.editor.properties");
      if (builder.show() == DialogWrapper.OK_EXIT_CODE) {
        component.storeProperties(propertiesComponent);
      }
    }
  }
}
