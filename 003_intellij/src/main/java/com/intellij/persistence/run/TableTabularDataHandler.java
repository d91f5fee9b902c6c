/*
 * Shows tabular query results as tabs in a run layout UI, with one TableResultPanel inside each
 * Content tab. A loader drives the handler callbacks in order. beforeSetColumns picks or creates
 * the target tab on the event thread. setColumns configures that tab and brings it to the front,
 * addRows appends rows, and afterLastRowAdded finishes the result. The wrapper built in the
 * constructor lets a background loader make these calls: it converts row values on the caller's
 * thread and reposts the UI work through invokeLater. Changes to page size or to the toolbar flag
 * are pushed to every open result panel.
 */
package com.intellij.persistence.run;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.impl.EditorHeaderComponent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithActions;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.editor.TableEditorBase;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.content.Content;
import com.intellij.util.ui.UIUtil;

import icons.DatabaseIcons;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class TableTabularDataHandler implements TabularDataHandler {

  @NonNls private static final String ID_RESULT = "ResultTab";

  /**
   * Per-content user data holding the resultSetIndex the tab was last assigned.
   * ensurePanelInitialized prefers it over the panel's own index when judging whether a tab can be
   * reused.
   */
  private static Key<Integer> RESULTS_POSITION = Key.create("RESULT_PANEL_POSITION");

  private final Project myProject;
  private final TabularDataAccessor myDataLoader;

  /**
   * Current target tab and panel, chosen by ensurePanelInitialized. setColumns, addRows and
   * afterLastRowAdded use them and assume that selection has already run.
   */
  private Content myContent;
  private TableResultPanel myPanel;
  private boolean myReuseTab;
  /**
   * Numbers the top-level result tabs; getNextTitle raises it only for result set indexes of 1 or
   * less.
   */
  private int myContentCounter;
  /**
   * Built once in the constructor around this instance, so every call it forwards reaches this
   * handler.
   */
  private final TabularDataHandler myEDTSafeWrapper;

  private int myPageSize;

  private boolean myShowResultToolbar = true;

  public TableTabularDataHandler(Project project, TabularDataAccessor dataLoader) {
    myProject = project;
    myDataLoader = dataLoader;
    myEDTSafeWrapper = createEDTSafeWrapper(this);
  }

  public TabularDataHandler getEDTSafeWrapper() {
    return myEDTSafeWrapper;
  }

  @NotNull
  public abstract RunnerLayoutUi getUi();

  @NotNull
  protected abstract PlaceInGrid getPlaceInGrid();

  /**
   * Once the UI is disposed the call is dropped; otherwise myPanel must already have been set
   * through beforeSetColumns.
   */
  public void afterLastRowAdded(int total) {
    if (getUi().isDisposed()) {
      return;
    }
    myPanel.afterLastRowAdded(total);
  }

  public TabularDataAccessor getDataLoader() {
    return myDataLoader;
  }

  public void resetOutputTabCounter() {
    myContentCounter = 0;
  }

  public boolean isReuseTab() {
    return myReuseTab;
  }

  public void setReuseTab(boolean reuseTab) {
    myReuseTab = reuseTab;
  }

  public boolean isShowResultToolbar() {
    return myShowResultToolbar;
  }

  /**
   * Acts only when the flag actually changes. Each result tab then gets a header added if it lacks
   * one, or has its header removed, so repeated toggles never stack headers.
   */
  public void setShowResultToolbar(boolean showToolbar) {
    boolean prev = myShowResultToolbar;
    myShowResultToolbar = showToolbar;
    if (prev != showToolbar) {
      for (Content content : getUi().getContents())  {
        JComponent component = content.getComponent();
        if (component instanceof TableResultPanel) {
          TableResultPanel resultPanel = (TableResultPanel) component;
          JPanel panel = resultPanel.getContentPanel();
          EditorHeaderComponent existingToolbar = UIUtil.findComponentOfType(panel, EditorHeaderComponent.class);
          if ((existingToolbar != null) != showToolbar) {
            if (showToolbar) {
              buildTableResultHeaderComponent(panel, resultPanel, false);
            } else {
              panel.remove(existingToolbar);
            }
            panel.revalidate();
          }
        }
      }
    }
  }

  public Content getContent() {
    return myContent;
  }

  public boolean beforeSetColumns(final int resultSetIndex) {
    return beforeSetColumns(resultSetIndex, resultSetIndex);
  }

  /**
   * Always returns true. Tab selection is deferred to the event thread and queued ahead of the
   * setColumns runnable that the wrapper posts afterwards.
   */
  public boolean beforeSetColumns(final int resultSetIndex, final int localIndex) {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        ensurePanelInitialized(resultSetIndex, localIndex);
      }
    });

    return true;
  }

  private void ensurePanelInitialized(int resultSetIndex, int localIndex) {
    if (getUi().isDisposed()) {
      return;
    }
    // The current tab's index is its stored position, else the panel's own index, else -1 when
    // there is no panel.
    Integer storedPosition = myContent == null ? null : RESULTS_POSITION.get(myContent);
    int curResultSetIndex = storedPosition != null ? storedPosition : (myPanel == null ? -1 : myPanel.getResultSetIndex());

    // The current tab is kept only if it is valid, unpinned, reuse is on, its title starts with
    // "Result", and both the old and the new index are top-level (1 or less). Any other case
    // triggers a search or a new tab.
    if (myContent == null || !myContent.isValid() || myContent.isPinned() || !isReuseTab() ||
        resultSetIndex > 1 || curResultSetIndex > 1 || !myContent.getDisplayName().startsWith("Result")) {
      myContent = null;
      if (isReuseTab()) {
        String curName = null;
        int curIndex = -1;
        // Searches the unpinned "Result" tabs. A candidate needs a title that sorts after the best
        // match so far. A top-level request needs a tab at index 1 or less. A sub-result needs a
        // tab with index at least resultSetIndex and no greater than the best index found so far.
        // For example, a request for index 3 skips a tab stored at 2, because 3 <= 2 fails.
        for (Content content : getUi().getContentManager().getContents()) {
          if (!content.isPinned()) {
            String name = content.getDisplayName();
            JComponent component = content.getComponent();
            if (component instanceof TableResultPanel && name.startsWith("Result")) {
              storedPosition = RESULTS_POSITION.get(content);
              boolean nameFlag = curName == null || curName.compareTo(name) < 0;
              int index = storedPosition != null ? storedPosition : ((TableResultPanel)component).getResultSetIndex();
              if (nameFlag && (resultSetIndex <= 1 && index <= 1 || resultSetIndex > 1 && index > 1 && resultSetIndex <= index &&
                 (curIndex == -1 || curIndex >= index ))) {
                myContent = content;
                myPanel = (TableResultPanel) component;
                curName = name;
                curIndex = index;
              }
            }
          }
        }
      }
    }
    // Both paths call getNextTitle, so a top-level result moves the counter forward even when it
    // reuses a tab.
    if (myContent == null) {
      createNewContent(getNextTitle(resultSetIndex));
    } else {
      myContent.setDisplayName(getNextTitle(resultSetIndex));
    }
    // Stores the position on the content so that the next call can judge reuse, even though the
    // panel itself receives localIndex.
    RESULTS_POSITION.set(myContent, resultSetIndex);
    myPanel.setResultSetIndex(localIndex);
  }

  /**
   * With the counter at 2, index 1 gives "Result 3". A following index 3 gives "Result 3-2". Index
   * 0 also counts as top-level.
   */
  private String getNextTitle(int resultSetIndex) {
    String title;
    if (resultSetIndex <= 1) {
      myContentCounter++;
      title = "Result " + myContentCounter;
    } else {
      title = "Result " + myContentCounter + "-" + (resultSetIndex - 1);
    }
    return title;
  }

  /**
   * Sets the query as the tab description. It looks up the table only for a single-table accessor
   * that has columns, and resets filters before the new columns are applied. Finally it makes the
   * tab bounce and takes focus.
   */
  public void setColumns(String queryText, Column[] infos, int firstRowNum) {
    if (getUi().isDisposed()) {
      return;
    }
    assert myPanel != null;

    myContent.setDescription(queryText);
    if (myDataLoader instanceof SingleTableDataAccessor && infos.length > 0) {
      myPanel.setDatabaseTable(((SingleTableDataAccessor)myDataLoader).detectTable(queryText, Arrays.asList(infos)));
    }
    myPanel.resetFilters();
    myPanel.setColumns(queryText, infos, firstRowNum);

    getUi().setBouncing(myContent, true);
    getUi().selectAndFocus(myContent, true, true);
  }

  public void addRows(List<Row> rows) {
    if (getUi().isDisposed()) {
      return;
    }
    myPanel.addRows(rows);
  }

  public int getPageSize() {
    return myPageSize;
  }

  /**
   * Errors that arrive before any panel exists are dropped. The wrapper forwards this call without
   * invokeLater, so it runs on the caller's thread.
   */
  public void handleError(@NotNull Throwable error, Object source) {
    if (myPanel != null) {
      myPanel.handleError(error, source);
    }
  }

  /**
   * Kept for panels created later, since createTableResultPanel reads it, and applied to the
   * panels already open.
   */
  public void setPageSize(int pageSize) {
    myPageSize = pageSize;
    for (Content content : getUi().getContents())  {
      JComponent component = content.getComponent();
      if (component instanceof TableResultPanel) {
        ((TableResultPanel)component).setPageSize(myPageSize);
      }
    }
  }

  private void createNewContent(String title) {
    myPanel = createTableResultPanel();

    // Ties the panel's disposal to the content manager.
    Disposer.register(getUi().getContentManager(), myPanel);
    myContent = addContent(getUi(), myPanel, title);
  }

  protected TableResultPanel createTableResultPanel() {
    // Answers FILE_EDITOR data requests with an editor wrapper for this panel; every other key
    // goes to the base class.
    TableResultPanel resultPanel = new TableResultPanel(myDataLoader) {
      @Override
      public void calcData(DataKey key, DataSink sink) {
        if (PlatformDataKeys.FILE_EDITOR.equals(key)) {
          sink.put(PlatformDataKeys.FILE_EDITOR, getOrCreateEditorWrapper(this));
        } else {
          super.calcData(key, sink);
        }
      }
    };
    resultPanel.setPageSize(getPageSize());
    return resultPanel;
  }

  /**
   * Creates one TableEditorBase per panel on first use, caches it in a client property of the
   * panel, and disposes it together with the panel.
   */
  private FileEditor getOrCreateEditorWrapper(TableResultPanel resultPanel) {
    String key = "ResultPanel.MyTableFileEditor";
    TableEditorBase editor = (TableEditorBase) resultPanel.getClientProperty(key);
    if (editor == null) {
      editor = new TableEditorBase(myProject) {
        @Override
        public TableResultPanel getResultPanel() {
          return resultPanel;
        }

        // Reports the tab name of the content that shows this panel. It falls back to the base
        // name when the UI is disposed or no content holds the panel.
        @NotNull
        public String getName() {
          if (getUi().isDisposed()) {
            //noinspection ConstantConditions
            return super.getName();
          }
          for (Content content : getUi().getContents()) {
            if (content.getComponent() == resultPanel) {
              //noinspection ConstantConditions
              return content.getTabName();
            }
          }
          //noinspection ConstantConditions
          return super.getName();
        }
      };
      resultPanel.putClientProperty(key, editor);
      Disposer.register(resultPanel, editor);
    }
    return editor;
  }

  /**
   * Tabs are closeable and pinnable; a pinned tab is never picked for reuse by
   * ensurePanelInitialized. The header is added only while the toolbar flag is set, and the tab is
   * inserted at index 0 of the grid place.
   */
  protected Content addContent(RunnerLayoutUi ui, TableResultPanel panel, String title) {
    Content content = ui.createContent(ID_RESULT, new ComponentWithActions.Impl(panel), title, DatabaseIcons.Table, panel.getTable());
    content.setCloseable(true);
    content.setPinnable(true);
    if (myShowResultToolbar) {
      buildTableResultHeaderComponent(panel, panel, false);
    }
    installPopupHandler(panel);
    ui.addContent(content, 0, getPlaceInGrid(), false);
    return content;
  }

  /**
   * Gives background code an entry point. beforeSetColumns, getPageSize and handleError pass
   * straight through. setColumns, addRows and afterLastRowAdded are posted to the event thread
   * through invokeLater.
   */
  public static TabularDataHandler createEDTSafeWrapper(final TabularDataHandler handler) {
    return new TabularDataHandler() {

      // Columns from the most recent setColumns call; addRows reads them on the caller's thread
      // before any UI work is queued.
      private Column[] columnInfos;

      public boolean beforeSetColumns(int resultSetIndex) {
        return handler.beforeSetColumns(resultSetIndex);
      }

      public void setColumns(final String queryText, final Column[] infos, final int firstRowNum) {
        columnInfos = infos;
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            handler.setColumns(queryText, infos, firstRowNum);
          }
        });
      }

      public void addRows(final List<Row> rows) {
        for (Row row : rows) {
          // Converts values in place, changing the caller's row arrays. Rows seen before
          // setColumns, and rows whose width differs from the column count, pass through
          // unconverted.
          if (columnInfos != null && row != null && row.values.length == columnInfos.length) {
            for (int i = 0; i < row.values.length; i++) {
              row.values[i] = ExternalObjectConverter.objectToObject(row.values[i], columnInfos[i]);
            }
          }
        }
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            handler.addRows(rows);
          }
        });
      }

      public void afterLastRowAdded(final int total) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            handler.afterLastRowAdded(total);
          }
        });
      }

      public int getPageSize() {
        return handler.getPageSize();
      }

      public void handleError(@NotNull Throwable error, Object source) {
        handler.handleError(error, source);
      }
    };
  }

  /**
   * inEditor chooses the primary action group and adds the filters panel below the header. Both
   * toolbars target the result panel so their actions read data from it. The finished header is
   * placed north of the parent.
   */
  public static void buildTableResultHeaderComponent(JPanel parent, TableResultPanel resultPanel, boolean inEditor) {
    final ActionManager actionManager = ActionManager.getInstance();
    final ActionGroup actions = (ActionGroup)actionManager.getAction(!inEditor ? "Console.TableResult.Group" : "Console.EditorTableResult.Group");
    final ActionGroup secondaryActions = (ActionGroup)actionManager.getAction("Console.TableResult.Group.Secondary");
    ActionToolbar toolbar = actionManager.createActionToolbar("EditorToolbar", actions, true);
    ActionToolbar toolbarSecondary = actionManager.createActionToolbar("EditorToolbar", secondaryActions, true);

    toolbar.setTargetComponent(resultPanel);
    toolbarSecondary.setTargetComponent(resultPanel);

    JPanel topPanel = new EditorHeaderComponent();

    JComponent toolbarComponent = toolbar.getComponent();
    toolbarComponent.setOpaque(false);
    topPanel.add(toolbarComponent, BorderLayout.CENTER);
    JComponent toolbarSecondaryComponent = toolbarSecondary.getComponent();
    toolbarSecondaryComponent.setOpaque(false);
    topPanel.add(toolbarSecondaryComponent, BorderLayout.EAST);

    if (inEditor) {
      JPanel filtersPanel = resultPanel.createFiltersPanel();
      if (filtersPanel != null) {
        topPanel.add(filtersPanel, BorderLayout.SOUTH);
      }
    }

    parent.add(topPanel, BorderLayout.NORTH);
  }

  /**
   * Attaches the table's context menu using the editor popup place.
   */
  public static void installPopupHandler(TableResultPanel resultPanel) {
    final ActionManager actionManager = ActionManager.getInstance();
    final ActionGroup popupActions = (ActionGroup)actionManager.getAction("Console.TableResult.PopupGroup");
    PopupHandler.installPopupHandler(resultPanel.getTable(), popupActions, ActionPlaces.EDITOR_POPUP, actionManager);
  }
}
