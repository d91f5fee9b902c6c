/*
 * Shows one page of query results in a Swing table whose first column holds row numbers, and lets
 * the user sort, hide, filter, edit, insert and delete rows. The TabularDataAccessor is handed
 * myEDTSafeWrapper, built from this panel, for its callbacks. beforeSetColumns and setColumns
 * reset paging and build the column model, addRows overwrites or appends rows and tracks the
 * widest text per column, and afterLastRowAdded trims leftover rows and records the total.
 * Per-column Params hold a hidden flag and a signed sort priority; they are carried across column
 * rebuilds and drive either the row sorter's keys or, when sorting goes through ORDER BY, a
 * reload. Edits, inserts and deletes go to a SingleTableDataAccessor and then reload the current
 * page.
 */
package com.intellij.persistence.run.ui;

import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.icons.AllIcons;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.actionSystem.impl.MouseGestureManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.diff.DiffColors;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsListener;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.impl.EditorHeaderComponent;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.editor.TableEditorBase;
import com.intellij.persistence.database.psi.DbColumnElementImpl;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.run.SingleTableDataAccessor;
import com.intellij.persistence.run.TableTabularDataHandler;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.actions.CopyAction;
import com.intellij.persistence.run.extract.CustomSeparatedExtractor;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.ui.CellRendererPanel;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TableUtil;
import com.intellij.ui.border.CustomLineBorder;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBLoadingPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.Magnificator;
import com.intellij.ui.table.TableView;
import com.intellij.ui.tabs.JBTabs;
import com.intellij.ui.tabs.TabInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.EventDispatcher;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.TextTransferable;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import gnu.trove.THashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data loader is handed myEDTSafeWrapper rather than this panel, and the constructor passes
 * that loader to the loading panel as its parent disposable.
 */
public class TableResultPanel extends JBLoadingPanel implements TypeSafeDataProvider, TabularDataHandler,
    Disposable {

  /**
   * Published by calcData so actions can reach the panel from a DataContext; getTableResultPanel
   * reads it when no table editor is in the context.
   */
  public static final DataKey<TableResultPanel> TABLE_PANEL_KEY = DataKey.create("TABLE_PANEL_KEY");
  /**
   * Per-project key for whether the filter bar is shown; createFiltersPanel reads it with a
   * default of true and toggleFiltersPanel writes it.
   */
  public static final String PROP_SHOW_FILTERS = "database.results.filters.show";

  static final Logger LOG = Logger.getInstance("com.intellij.persistence.run.TableResultPanel");

  private String myQueryText;

  private final MyTableView myTable;
  /**
   * Result columns in model order: table model column 0 is the row-number column, so original
   * model column i maps to myColumns[i - 1]. The last myInvisibleColumnCount entries get no table
   * column.
   */
  @NotNull private Column[] myColumns = new Column[0];
  /**
   * Looked up with new Column objects against old keys in setColumns, so lookups depend on Column
   * equality. A missing entry means the column is shown and unsorted.
   */
  protected final Map<Column, Params> myParamsMap = new THashMap<Column, Params>();
  /**
   * When true, in-memory comparators return 0, sort() does nothing and every change of sort keys
   * reloads the query instead.
   */
  private boolean mySortViaOrderBy = false;

  private final List<Row> myRows;
  /**
   * -1 while no load is running (see isReady). setColumns sets it to 0, and addRows uses it as the
   * next slot to overwrite so a reload reuses existing Row slots.
   */
  private int myRowCounter = -1;
  /**
   * Greater than zero while the last element of myRows is a blank row that has not yet been sent
   * to the database.
   */
  private int myNewRowsCount;
  /**
   * Set once a value is typed into the pending new row; moving the selection off that row, or
   * finishing its last required cell, then inserts it.
   */
  private boolean myEditingInsertedRow;
  /**
   * Holds, per column, the longest line of text seen on this page, used for preferred column
   * widths; its rowNum is the largest row number, used to size the row-number column.
   */
  @NotNull private Row myMaxValuesRow = new Row(0, ArrayUtil.EMPTY_OBJECT_ARRAY);
  private final ObjectUiFactory myUiFactory;
  private final TableCellRenderer myIndexCellRenderer;
  /**
   * Which result set of the query this panel shows; values below 1 mean it is not yet bound (see
   * beforeSetColumns).
   */
  private int myResultSetIndex;
  private int myTotal;
  /**
   * Row numbers of the first and last rows on the page. setColumns sets the end to start minus
   * one, so an empty page has size zero.
   */
  private int myPageStart;
  private int myPageEnd;
  protected int myInvisibleColumnCount;

  private final TabularDataAccessor myDataLoader;
  /**
   * Created once in the constructor and passed to every loader call, so results and errors come
   * back through it instead of through this panel directly.
   */
  private TabularDataHandler myEDTSafeWrapper;
  private DatabaseTableLongInfo myDatabaseTable;
  private int myPageSize;
  private EditorColorsScheme myColorsScheme;
  private ExternalObjectConverter myConverter = new ExternalObjectConverter();

  protected EditorTextField myFiltersField;
  protected Editor myFiltersEditor;
  private EditorHeaderComponent myFilterPanel;
  private List<String> myFiltersHistory;
  private JBPopup myFiltersHistoryPopup;
  private JLabel myToggleFiltersHistoryLabel;

  /**
   * Fires onSelectionChanged for row and column selection changes and onTableChanged for model and
   * sort-key changes.
   */
  private final EventDispatcher<Listener> myEventDispatcher = EventDispatcher.create(Listener.class);

  @Nullable
  public static TableResultPanel getTableResultPanel(DataContext context) {
    FileEditor editor = PlatformDataKeys.FILE_EDITOR.getData(context);
    if (editor instanceof TableEditorBase) {
      return ((TableEditorBase) editor).getResultPanel();
    }
    return TABLE_PANEL_KEY.getData(context);
  }

  /**
   * A zero order means unsorted; a negative order sorts ascending and a positive one descending,
   * and its absolute value is the priority, 1 being the first sort key. Example: order -2 is the
   * second key, ascending.
   */
  public static class Params {
    public boolean enabled = true;
    public int order = 0;
  }
  /**
   * Scroll pane around the table that turns modified wheel scrolls into font-size changes.
   */
  private class MyScrollPane extends JBScrollPane {
    public MyScrollPane() {
      super(myTable);

      // A press on the empty viewport below the last row still gives the table keyboard focus.
      getViewport().addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(final MouseEvent e) {
          myTable.requestFocus();
        }
      });
    }

    @Override
    protected void processMouseWheelEvent(final MouseWheelEvent e) {
      // A wheel event counts as a font change only if the editor setting allows it, no trackpad is
      // reported and EditorUtil recognises the modifier. Rotation is negated, so one notch away
      // from the user (rotation -1) grows the font by one point.
      if (EditorSettingsExternalizable.getInstance().isWheelFontChangeEnabled()
          && !MouseGestureManager.getInstance().hasTrackpad()
          && EditorUtil.isChangeFontSize(e)) {
        changeFontSize(-e.getWheelRotation(), 1);
        return;
      }

      super.processMouseWheelEvent(e);
    }
  }

  public TableResultPanel(@NotNull TabularDataAccessor dataLoader) {
    // The data loader must be a Disposable; it is passed to the loading panel as its parent
    // disposable.
    super(new BorderLayout(), (Disposable)dataLoader);
    setLoadingText("");
    myDataLoader = dataLoader;
    myEDTSafeWrapper = TableTabularDataHandler.createEDTSafeWrapper(this);

    myRows = new ArrayList<Row>();
    myTable = new MyTableView();
    myTable.setColumnModel(new DefaultTableColumnModel() {
      @Override
      public void moveColumn(int columnIndex, int newIndex) {
        // the index column stays first
        if (!(columnIndex > 0 && newIndex > 0)) return;
        super.moveColumn(columnIndex, newIndex);
      }
    });
    myTable.getEmptyText().setText(""); // do not want to see 'No data'
    startLoading();
    myTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    myTable.setCellSelectionEnabled(true);
    myTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    myTable.setBackground(getBackground());
    myTable.setShowGrid(true);
    // Typing no longer starts an editor by itself; Enter is bound to start editing the focused
    // cell instead.
    myTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
    myTable.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "startEditing");
    myTable.setTransferHandler(new TableTransferHandler(this));
    myTable.getTableHeader().setDefaultRenderer(createCellHeaderRenderer());

    JScrollPane scrollPane = new MyScrollPane();
    scrollPane.getViewport().setBackground(getBackground());
    add(scrollPane, BorderLayout.CENTER);

    EditorColorsManager colorsManager = EditorColorsManager.getInstance();
    // Applies the current global scheme now and again on each global scheme change; the listener
    // is tied to this panel's lifetime. This runs only after the scroll pane is added because
    // updateColors sets the background of the table's parent.
    updateColors(colorsManager.getGlobalScheme());
    colorsManager.addEditorColorsListener(new EditorColorsListener() {
      @Override
      public void globalSchemeChange(EditorColorsScheme scheme) {
        updateColors(scheme);
      }
    }, this);

    myIndexCellRenderer = createIndexCellRenderer();
    myUiFactory = new ObjectUiFactory(this);

    // A right click first selects the single cell under the pointer, so context actions act on it;
    // clicks outside any cell (rowAtPoint or columnAtPoint gives -1) leave the selection alone.
    myTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isRightMouseButton(e)) return;
        int row = myTable.rowAtPoint(e.getPoint());
        int col = myTable.columnAtPoint(e.getPoint());
        if (row >= 0 && row < myTable.getRowCount() && col >= 0 && col < myTable.getColumnCount()) {
          myTable.setRowSelectionInterval(row, row);
          myTable.setColumnSelectionInterval(col, col);
        }
      }
    });

    // Commits an edited pending row once the selection leaves it. Only non-adjusting changes whose
    // model index range covers the new row's index count, and nothing happens while that row is
    // still among the selected objects.
    myTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (myEditingInsertedRow && !e.getValueIsAdjusting()) {
          int newRowIdx = getRowCount() - 1;
          Row newRow = myRows.get(newRowIdx);
          int last = myTable.convertRowIndexToModel(e.getLastIndex());
          int first = myTable.convertRowIndexToModel(e.getFirstIndex());
          if (first > newRowIdx || last < newRowIdx || myTable.getSelectedObjects().contains(newRow)) {
            return;
          }
          myEditingInsertedRow = false;
          insertRow(newRow);
        }
      }
    });

    new ValueHintHandler(this, this);
    new TableSpeedSearch(myTable).setComparator(new SpeedSearchComparator(false));

    // Recomputes column sizes whenever the panel becomes visible, because resizeTable needs the
    // parent's real size.
    Disposer.register(this, new UiNotifyConnector(this, new Activatable() {
      @Override
      public void showNotify() {
        resizeTable();
      }

      @Override
      public void hideNotify() {
      }
    }));

    // Keeps the row-number column from being the only selected column. A selection of just column
    // 0, with data columns present, becomes column 1; during a drag it becomes the span from the
    // last column to column 1, so the whole row is selected.
    ListSelectionListener selectionListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        ListSelectionModel selectionModel = myTable.getColumnModel().getSelectionModel();
        if (myTable.getColumnModel().getColumnCount() > 1
            && selectionModel.getMinSelectionIndex() == 0
            && selectionModel.getMaxSelectionIndex() == 0) {
          selectionModel.removeSelectionInterval(0, 0);
          if (e.getValueIsAdjusting()) {
            selectionModel.addSelectionInterval(myTable.getColumnModel().getColumnCount() - 1, 1);
          }
          else {
            selectionModel.addSelectionInterval(1, 1);
          }

        }
      }
    };
    // Registered on both the column and the row selection models, so either kind of change runs
    // it.
    addSelectionListener(selectionListener);

    addSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        myEventDispatcher.getMulticaster().onSelectionChanged(TableResultPanel.this);
      }
    });

    myTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        myTable.revalidate();
        myTable.repaint();
      }
    });
  }

  public boolean isSortViaOrderBy() {
    return mySortViaOrderBy;
  }

  public void setSortViaOrderBy(boolean sortViaOrderBy) {
    mySortViaOrderBy = sortViaOrderBy;
  }

  public void addTableResultListener(Listener listener, Disposable disposable) {
    myEventDispatcher.addListener(listener, disposable);
  }

  /**
   * Attaches the listener to both the column selection model and the row selection model.
   */
  private void addSelectionListener(ListSelectionListener selectionListener) {
    myTable.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
    myTable.getSelectionModel().addListSelectionListener(selectionListener);
  }

  /**
   * Row height is the font height plus the row margin, so rows fit the editor font. The grid
   * colour falls back from the scheme's indent guide colour to the table grid colour and then to
   * the foreground.
   */
  private void updateColors(EditorColorsScheme scheme) {
    myColorsScheme = scheme;
    Font font = myColorsScheme.getFont(EditorFontType.PLAIN);
    myTable.setFont(font);
    myTable.setRowHeight(myTable.getFontMetrics(font).getHeight() + myTable.getRowMargin());
    myTable.setEnableAntialiasing(true);
    Color fg = ObjectUtils.chooseNotNull(scheme.getDefaultForeground(), UIUtil.getTableForeground());
    Color bg = ObjectUtils.chooseNotNull(scheme.getDefaultBackground(), UIUtil.getTableBackground());
    myTable.setForeground(fg);
    myTable.setBackground(bg);
    Color gridColor = ObjectUtils.chooseNotNull(scheme.getColor(EditorColors.INDENT_GUIDE_COLOR), UIUtil.getTableGridColor());
    gridColor = ObjectUtils.chooseNotNull(gridColor, fg);
    if (gridColor != null) {
      myTable.setGridColor(gridColor);
    }
    myTable.revalidate();
    // The parent is the scroll pane's viewport, so this needs the table to be inside the scroll
    // pane already.
    myTable.getParent().setBackground(bg);
  }

  /**
   * One panel with a name label and a sort label is reused for every header cell. The platform's
   * original renderer is still called first, and its colours are copied so the panel matches the
   * look and feel.
   */
  private TableCellRenderer createCellHeaderRenderer() {
    final TableCellRenderer originalRenderer = myTable.getTableHeader().getDefaultRenderer();
    return new TableCellRenderer() {
      JPanel panel = new EditorHeaderComponent();
      JLabel nameLabel = new JBLabel();
      JLabel sortLabel = new JBLabel();

      {
        panel.add(nameLabel, BorderLayout.WEST);
        sortLabel.setVerticalAlignment(SwingConstants.CENTER);
        panel.add(sortLabel, BorderLayout.EAST);
        if (!SystemInfo.isMac) {
          nameLabel.setBorder(new EmptyBorder(2, 3, 2, 3));
          sortLabel.setBorder(new EmptyBorder(2, 3, 2, 3));
        }
      }

      @Override
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column) {
        ColumnInfo[] infos = getTableModel().getColumnInfos();
        Component component = originalRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Header cells are rendered with row -1; any other row or an out-of-range column falls
        // back to the original component.
        if (row <= 0 && column >= 0 && column < infos.length) {
          int modelColumn = myTable.convertColumnIndexToModel(column);
          ColumnInfo info = infos[modelColumn];
          Font font = table.getTableHeader().getFont();
          Color fg = component.getForeground();
          nameLabel.setFont(font);
          sortLabel.setFont(font);
          nameLabel.setForeground(fg);
          sortLabel.setForeground(fg);
          nameLabel.setIcon(info.getIcon());
          nameLabel.setText(info.getName());
          nameLabel.setToolTipText(info.getTooltipText());
          panel.setForeground(component.getForeground());
          panel.setBackground(component.getBackground());
          panel.setBorder(new CustomLineBorder(UIUtil.getBorderColor(), 0, 0, 0, 1));
          // The visible model index is mapped to the original index because hidden columns are
          // removed from the model; subtracting one skips the row-number column. Example: with the
          // second data column hidden, visible model column 2 is original 3 and maps to
          // myColumns[2].
          Params params = modelColumn > 0 ? myParamsMap.get(myColumns[getTableModel().getOriginalIndex(modelColumn) - 1]) : null;
          Icon sortIcon = null;
          // Up arrow for ascending (negative order), down arrow for descending, a neutral icon for
          // an unsorted sortable data column; the text shows the priority, for example 2 for order
          // -2.
          if (info.isSortable()) {
            if (params != null && params.order < 0) {
              sortIcon = AllIcons.General.SplitUp;
            }
            else if (params != null && params.order > 0) {
              sortIcon = AllIcons.General.SplitDown;
            }
            else if (modelColumn > 0) {
              sortIcon = AllIcons.General.SplitCenterV;
            }
          }
          sortLabel.setIcon(sortIcon);
          sortLabel.setText(params == null || params.order == 0 ? "" : String.valueOf(Math.abs(params.order)));
          sortLabel.setVisible(modelColumn > 0);
          return panel;
        }
        return component;
      }
    };
  }

  /**
   * Draws the row-number column with the header's gradient background. The number is
   * getPageStart() plus the view row, so it follows the current view order rather than the row's
   * own rowNum.
   */
  private TableCellRenderer createIndexCellRenderer() {
    return new TableCellRenderer() {
      JPanel panel = new CellRendererPanel() {
        @Override
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          EditorHeaderComponent.paintGradient(g, this);
        }
      };
      JLabel nameLabel = new JBLabel();

      {
        panel.add(nameLabel);
        nameLabel.setVerticalAlignment(SwingConstants.TOP);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int col) {
        nameLabel.setFont(table.getFont());
        nameLabel.setText(String.valueOf(getPageStart() + row));
        nameLabel.setForeground(table.getTableHeader().getForeground());
        // The pending new row is the last model row; unselected, it gets the error-stripe colour
        // of the diff-inserted attributes.
        boolean newRow = isInsertRowMode() && table.convertRowIndexToModel(row) == table.getRowCount() - 1;
        if (!isSelected && newRow) {
          TextAttributes attributes = myColorsScheme.getAttributes(DiffColors.DIFF_INSERTED);
          nameLabel.setBackground(attributes.getErrorStripeColor());
        }
        else if (isSelected) {
          nameLabel.setForeground(UIUtil.getTableSelectionForeground());
          nameLabel.setBackground(UIUtil.getTableSelectionBackground());
        }
        nameLabel.setOpaque(isSelected || newRow);
        return panel;
      }
    };
  }

  public EditorColorsScheme getColorsScheme() {
    return myColorsScheme;
  }

  public TableView<Row> getTable() {
    return myTable;
  }

  /**
   * Null unless the loader is a JdbcEngine; filter-panel code that uses a project depends on this.
   */
  private Project getProject() {
    return myDataLoader instanceof JdbcEngine ? ((JdbcEngine) myDataLoader).getProject() : null;
  }

  public void setResultSetIndex(int resultSetIndex) {
    myResultSetIndex = resultSetIndex;
  }

  @Override
  public boolean beforeSetColumns(int resultSetIndex) {
    if (myResultSetIndex >= 1) {
      return myResultSetIndex == resultSetIndex;
    }
    myResultSetIndex = resultSetIndex;
    return true;
  }

  @Override
  public void setColumns(String queryText, Column[] columns, int firstRowNum) {
    startLoading();
    myTable.getEmptyText().setText("");
    myTotal = 0;
    myPageStart = firstRowNum;
    myPageEnd = firstRowNum - 1;
    myRowCounter = 0;
    myEditingInsertedRow = false;
    myNewRowsCount = 0;
    myMaxValuesRow = new Row(firstRowNum + myPageSize, new String[columns.length]);
    Arrays.fill(myMaxValuesRow.values, StringUtil.repeatSymbol('m', 1));
    // Same query, same columns, and a model still holding the row-number column plus every column:
    // the rows are kept, so addRows overwrites them in place and afterLastRowAdded trims the rest,
    // which keeps the model, widths and sort keys.
    if (Comparing.equal(queryText, myQueryText)
        && Arrays.equals(columns, myColumns)
        && getTableModel().getOriginalColumnInfos().length == myColumns.length + 1) {
      return;
    }
    myRows.clear();
    myQueryText = queryText;

    // Columns are unchanged but the query differs, so the existing model is kept with the cleared
    // rows.
    if (Arrays.equals(columns, myColumns)) {
      myTable.getListTableModel().setItems(myRows);
      myTable.setModelAndUpdateColumns(myTable.getListTableModel());
    }
    else {
      // A panel bound to a table that gets an empty column list keeps its previous columns.
      myColumns = myDatabaseTable != null && columns.length == 0 ? myColumns : columns;
      List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>(columns.length + 1);
      columnInfos.add(createIndexColumnInfo());
      for (int i = 0; i < columns.length; i++) {
        Column column = columns[i];
        DatabaseColumnInfo databaseColumn = getDatabaseColumn(column);
        // When the driver reports NULL or OTHER, the JDBC type from the table's column metadata is
        // used and stored back into myColumns at the column's number.
        if (databaseColumn != null && (column.type == Types.NULL || column.type == Types.OTHER)) {
          column = new Column(column.columnNum, column.name, databaseColumn.getJdbcType(), column.typeName, column.clazz);
          myColumns[column.columnNum] = column;
        }
        // The last myInvisibleColumnCount columns become computed columns and get no ColumnInfo.
        // Example: 5 columns with 1 invisible give a model of 5 infos, the row-number column plus
        // 4.
        if (i >= columns.length - myInvisibleColumnCount) {
          columns[i] = DbImplUtil.makeComputedColumn(column);
        }
        else {
          columnInfos.add(createColumnInfo(column, true));
        }
      }
      // Params survive only for columns equal to an old key; sort priorities are then renumbered
      // 1..n in their old order, keeping each direction. Example: surviving orders -2 and 5 become
      // -1 and 2.
      Map<Column, Params> oldParams = ContainerUtil.newHashMap(myParamsMap);
      myParamsMap.clear();

      FilteredListTableModel<Row> newModel = new FilteredListTableModel<Row>(
          columnInfos.toArray(new ColumnInfo[columnInfos.size()]), myRows, -1);

      Map<Integer, Params> orderMap = new TreeMap<Integer, Params>();
      for (Column column : myColumns) {
        Params params = oldParams.get(column);
        if (params != null) {
          myParamsMap.put(column, params);
          if (params.order != 0) {
            orderMap.put(Math.abs(params.order), params);
          }
        }
      }
      int orderIdx = 1;
      for (Params params : orderMap.values()) {
        params.order = (params.order < 0 ? -1 : 1) * orderIdx++;
      }
      // Hides again each surviving column that was disabled; columnNum + 1 is its original model
      // index after the row-number column.
      for (Column column : myParamsMap.keySet()) {
        Params params = myParamsMap.get(column);
        if (!params.enabled) {
          newModel.setColumnEnabled(newModel.getOriginalColumnInfos()[column.columnNum + 1], false);
        }
      }
      myTable.setModelAndUpdateColumns(newModel);
      ((DefaultRowSorter)myTable.getRowSorter()).setSortsOnUpdates(false);
      updateSortKeysFromParams();
    }
    // Gives the filter field the query as context; this does nothing unless the filter panel
    // exists for a JdbcEngine.
    initFilterPsiFile(queryText);
  }

  public Map<Column, Params> getColumnParams() {
    return myParamsMap;
  }

  @NotNull
  public List<Column> getColumns() {
    // Only the visible prefix, without the invisible trailing columns; Math.max guards against an
    // invisible count larger than the array.
    return Arrays.asList(myColumns).subList(0, Math.max(0, myColumns.length - myInvisibleColumnCount));
  }

  /**
   * Read-only view of the live list, so later loads show through it.
   */
  public List<Row> getRows() {
    return Collections.unmodifiableList(myRows);
  }

  public DatabaseTableLongInfo getDatabaseTable() {
    return myDatabaseTable;
  }

  public void setDatabaseTable(DatabaseTableLongInfo databaseTable) {
    myDatabaseTable = databaseTable;
  }

  public TabularDataAccessor getDataLoader() {
    return myDataLoader;
  }

  /**
   * The row-number column sorts by rowNum, so sorting by it restores load order. Its width is the
   * index renderer's preferred width for row myMaxValuesRow.rowNum, which fits the page's largest
   * number, plus one "M" of padding.
   */
  private ColumnInfo<Row, Integer> createIndexColumnInfo() {
    final Comparator<Row> comparator = new Comparator<Row>() {
      @Override
      public int compare(Row o1, Row o2) {
        return o1.rowNum - o2.rowNum;
      }
    };
    return new ColumnInfo<Row, Integer>("") {
      @Override
      public Integer valueOf(Row o) {
        return o.rowNum;
      }

      @Override
      public TableCellRenderer getRenderer(Row row) {
        return myIndexCellRenderer;
      }

      @Override
      public int getWidth(JTable table) {
        return myIndexCellRenderer.getTableCellRendererComponent(table, 0, true, true, myMaxValuesRow.rowNum, 0).getPreferredSize().width +
            SwingUtilities.computeStringWidth(getFontMetrics(getFont()), "M");
      }

      @Override
      public Comparator<Row> getComparator() {
        return comparator;
      }
    };
  }

  public ExternalObjectConverter getConverter() {
    return myConverter;
  }

  /**
   * Renderer, editor and comparator are built once per column and shared by all rows. Date, time
   * and timestamp columns show their format pattern in the title, such as "created (yyyy-MM-dd)";
   * other columns with no name are titled "<anonymous>".
   */
  private ColumnInfo<Row, ?> createColumnInfo(final Column column, final boolean isEditable) {
    final DatabaseColumnInfo field = getDatabaseColumn(column);
    int jdbcType = DefaultValuesExtractor.guessJdbcType(column);
    SimpleDateFormat dateFormat;
    if (jdbcType == Types.DATE) {
      dateFormat = getConverter().getDateFormat();
    }
    else if (jdbcType == Types.TIME) {
      dateFormat = getConverter().getTimeFormat();
    }
    else if (jdbcType == Types.TIMESTAMP) {
      dateFormat = getConverter().getTimestampFormat(column);
    }
    else {
      dateFormat = null;
    }
    final String shortTitle =
        dateFormat == null ? StringUtil.isNotEmpty(column.name) ? column.name : "<anonymous>" : column.name + " (" + dateFormat.toPattern() +
                                                                                                ")";
    final String longTitle = "<html><b>" + column.name + "</b>: " + column.typeName + "</html>";

    final TableCellRenderer renderer = myUiFactory.createRenderer(column);
    final TableCellEditor editor = isEditable ? myUiFactory.createEditor(column) : null;
    final Comparator<Object> comparator = myUiFactory.createComparator(column);

    return new ColumnInfo<Row, Object>(shortTitle) {
      @Override
      public Icon getIcon() {
        return field == null ? null : DbColumnElementImpl.getIcon(field);
      }

      @Override
      public Comparator<Row> getComparator() {
        // In ORDER BY mode every pair compares as equal, so the order the database returned is
        // kept.
        return comparator == null ? null : new Comparator<Row>() {
          @Override
          public int compare(final Row o1, final Row o2) {
            return mySortViaOrderBy ? 0 : comparator.compare(valueOf(o1), valueOf(o2));
          }
        };
      }

      @Override
      public Object valueOf(Row o) {
        // Row values are indexed by the column's own number, not by its view position, so hiding
        // or moving columns does not change the lookup.
        return o.values[column.columnNum];
      }

      @Override
      public String getPreferredStringValue() {
        // The widest line, cut to 40 characters so one long value cannot make the column huge;
        // addRows and setColumns store only strings here.
        String maxString = (String)myMaxValuesRow.values[column.columnNum];
        return maxString.length() > 40 ? maxString.substring(0, 40) : maxString;
      }

      @Override
      public int getAdditionalWidth() {
        return 5;
      }

      @Override
      public String getTooltipText() {
        return longTitle;
      }

      @Override
      public TableCellRenderer getRenderer(Row row) {
        return renderer;
      }

      @Override
      public boolean isCellEditable(Row row) {
        // A cell is editable only when an editor was built, the panel is single-table and not
        // read-only, and the value loaded successfully.
        return editor != null && isEditable() && !ObjectUiFactory.isFailedToLoad(valueOf(row));
      }

      @Override
      public TableCellEditor getEditor(Row o) {
        return editor;
      }

      // An unchanged value moves editing to the next cell. On the pending new row the value is
      // stored locally; while any still-empty editable column has no auto-increment or default (or
      // no metadata), nothing is sent and editing moves on. Otherwise a complete new row is
      // inserted, or an existing row is updated and editing moves down after the reload.
      @Override
      public void setValue(Row row, Object value) {
        boolean dontCall = DbImplUtil.valuesEqual(value, valueOf(row));
        if (isInsertRowMode() && row == myRows.get(getRowCount() - 1)) {
          myEditingInsertedRow = true;
          row.values[column.columnNum] = value;
          ColumnInfo[] infos = getTableModel().getColumnInfos();
          for (int i = 0; i < row.values.length; i++) {
            // i + 1 skips the row-number column in the visible column infos.
            if (row.values[i] == null && i + 1 < infos.length && infos[i + 1].isCellEditable(row)) {
              DatabaseColumnInfo databaseColumn = getDatabaseColumn(myColumns[i]);
              if (databaseColumn == null || !databaseColumn.isAutoIncrement() && databaseColumn.getDefault() == null) {
                dontCall = true;
                break;
              }
            }
          }
        }
        if (dontCall) {
          ApplicationManager.getApplication().invokeLater(newEditCellAtRowBelowRunnable(row, column));
        }
        else if (myEditingInsertedRow) {
          myEditingInsertedRow = false;
          insertRow(row);
        }
        else {
          updateRow(row, value, column).doWhenDone(newEditCellAtRowBelowRunnable(row, column));
        }
      }

      // Identity equality keeps each column's info distinct from others with the same title, as
      // the indexOf lookup in handleError needs.
      @Override
      public boolean equals(Object o) {
        return o == this;
      }

      @Override
      public int hashCode() {
        return System.identityHashCode(this);
      }
    };
  }

  /**
   * Waits for focus to settle before moving the editor; columnNum + 1 turns the column number into
   * its original model index.
   */
  private Runnable newEditCellAtRowBelowRunnable(final Row row, final Column column) {
    return new Runnable() {
      @Override
      public void run() {
        IdeFocusManager.findInstanceByComponent(getTable()).doWhenFocusSettlesDown(new Runnable() {
          @Override
          public void run() {
            editCellInRowBelow(row, column.columnNum + 1);
          }
        });
      }
    };
  }

  /**
   * Editing needs single-table mode and a loader that is not read-only.
   */
  public boolean isEditable() {
    return isSingleTableMode() && !((SingleTableDataAccessor)myDataLoader).isReadOnly();
  }

  /**
   * Requires a SingleTableDataAccessor and a table type accepted by TableType.isTableExt; with no
   * table bound, null is what gets checked.
   */
  private boolean isSingleTableMode() {
    if (!(myDataLoader instanceof SingleTableDataAccessor)) return false;
    TableType tableType = myDatabaseTable == null ? null : myDatabaseTable.getTableType();
    return TableType.isTableExt(tableType);
  }

  /**
   * A panel disposed in the meantime rejects the callback; otherwise the current page reloads and
   * its outcome is passed on to the callback.
   */
  private Runnable newReloadRunnable(final ActionCallback callback) {
    return new Runnable() {
      @Override
      public void run() {
        if (Disposer.isDisposed(TableResultPanel.this)) {
          callback.setRejected();
          return;
        }
        reload(getPageStart(), true).notify(callback);
      }
    };
  }

  public ActionCallback insertRow(final Row newRow) {
    return insertRows(Collections.singletonList(newRow));
  }

  /**
   * The returned callback finishes only after both the insert and the reload that follows it;
   * outside single-table mode it is rejected at once. The columns sent are the first
   * getColumnCount() - 1 entries of myColumns, one per data column in the model.
   */
  public ActionCallback insertRows(final List<Row> newRows) {
    if (isSingleTableMode()) {
      ActionCallback result = new ActionCallback();
      final ActionCallback callback = new ActionCallback();
      callback.doWhenDone(newReloadRunnable(result));
      int count = getTableModel().getColumnCount();
      List<Column> columns = Arrays.asList(myColumns).subList(0, count - 1);
      ((SingleTableDataAccessor)myDataLoader).insertRows(myDatabaseTable, columns, newRows, myEDTSafeWrapper, callback);
      return result;
    }
    return new ActionCallback.Rejected();
  }

  /**
   * Sends the new value for one column of one row with the full column list, then reloads the
   * page; rejected outside single-table mode.
   */
  private ActionCallback updateRow(Row row, Object value, Column column) {
    if (isSingleTableMode()) {
      ActionCallback result = new ActionCallback();
      final ActionCallback callback = new ActionCallback();
      callback.doWhenDone(newReloadRunnable(result));
      ((SingleTableDataAccessor)myDataLoader)
          .updateRows(myDatabaseTable, Arrays.asList(myColumns), Collections.singletonList(row), column.columnNum, value,
              myEDTSafeWrapper, callback);
      return result;
    }
    return new ActionCallback.Rejected();
  }

  /**
   * A pending new row in the list is removed from the passed list and only dropped locally, never
   * sent to the database; if it was the only row, nothing else happens. In single-table mode the
   * rest are deleted through the accessor and the page reloads.
   */
  private void deleteRow(List<Row> rows) {
    final ActionCallback callback = new ActionCallback();
    if (isInsertRowMode()) {
      Row newRow = myRows.get(myRows.size() - 1);
      if (rows.remove(newRow)) {
        // rowDeleted takes an absolute number: page start plus row count minus one is the pending
        // row. Example: page start 1 with 10 rows gives 10, slot 9.
        rowDeleted(getPageStart() + getRowCount() - 1);
        if (rows.isEmpty()) {
          return;
        }
      }
    }
    if (isSingleTableMode()) {
      callback.doWhenDone(newReloadRunnable(new ActionCallback()));
      ((SingleTableDataAccessor)getDataLoader())
          .deleteRows(getDatabaseTable(), Arrays.asList(myColumns), rows, myEDTSafeWrapper, callback);
    }
    else {
      int[] rowIds = new int[rows.size()];
      for (int i = 0, size = rows.size(); i < size; i++) {
        rowIds[i] = rows.get(i).rowNum;
      }
      Arrays.sort(rowIds);
    }
  }

  @Nullable
  public DatabaseColumnInfo getDatabaseColumn(Column column) {
    return myDatabaseTable == null ? null : (DatabaseColumnInfo)DbUtil.findByName(column.name, myDatabaseTable.getColumns());
  }

  @Nullable
  public Column getColumn(String name) {
    if (myDatabaseTable != null) {
      for (Column col : myColumns) {
        if (col.name.equals(name)) {
          return col;
        }
      }
    }
    return null;
  }

  @Override
  public void addRows(List<Row> rows) {
    DatabaseDialect dialect = getDatabaseDialect();
    for (Row row : rows) {
      myPageEnd = row.rowNum;
      if (myRowCounter == 0) {
        myPageStart = row.rowNum;
      }
      if (myRowCounter < getRowCount()) {
        myRows.set(myRowCounter, row);
      }
      else {
        myRows.add(row);
      }
      myRowCounter++;
      for (int i = 0; i < myMaxValuesRow.values.length; i++) {
        String newVal = StringUtil.notNullize(getConverter().getPlainValue(myColumns[i], row, dialect), "<null>");
        int curMaxLen = ((String)myMaxValuesRow.values[i]).length();
        int start = 0, next = 0;
        while (next > -1) {
          next = newVal.indexOf('\n', start);
          int stop = next > -1 ? next : newVal.length();
          if (stop - start > curMaxLen) {
            curMaxLen = stop - start;
            myMaxValuesRow.values[i] = newVal.substring(start, stop);
          }
          start = next + 1;
        }
      }
    }
    // The width row takes the current page end as its row number, so the row-number column widens
    // as rows arrive.
    myMaxValuesRow = new Row(getPageEnd(), myMaxValuesRow.values);
    resizeTable();
    // Resetting the items would drop the selection, so selected view indices are saved and
    // restored around it.
    final Pair<int[], int[]> state = storeSelection(myTable);
    getTableModel().setItems(myRows);
    restoreSelection(myTable, state);
  }

  @Override
  public void afterLastRowAdded(int total) {
    stopLoading();
    myMaxValuesRow = new Row(getPageEnd(), myMaxValuesRow.values);
    if (myRowCounter >= 0 && myRowCounter < getRowCount()) {
      while (myRowCounter < getRowCount()) {
        myRows.remove(getRowCount() - 1);
      }
      final Pair<int[], int[]> state = storeSelection(myTable);
      getTableModel().setItems(myRows);
      restoreSelection(myTable, state);
    }
    myRowCounter = -1;
    myTotal = total;
    myTable.getEmptyText().setText(myTotal == 0 ? DatabaseMessages.message("table.result.no.data.available") : "");
    resizeTable();
    ActionToolbarImpl.updateAllToolbarsImmediately();
  }

  /**
   * Takes an absolute row number between page start and page end plus one, the slot a pending new
   * row occupies. Removing the pending row ends insert mode and leaves the total alone; any other
   * row lowers the total. Example: page start 101 and row 105 remove slot 4.
   */
  public void rowDeleted(int row) {
    if (row < getPageStart() || row > getPageEnd() + 1) return;
    int index = row - getPageStart();
    if (index == -1) return;
    if (isInsertRowMode() && index == getRowCount() - 1) {
      myEditingInsertedRow = false;
      myNewRowsCount = 0;
    }
    else {
      myTotal--;
    }
    myRows.remove(index);
    final Pair<int[], int[]> state = storeSelection(myTable);
    getTableModel().setItems(myRows);
    restoreSelection(myTable, state);
  }

  /**
   * In insert mode this stops editing and inserts the pending row, then calls itself again once
   * that succeeds; setColumns clears myNewRowsCount, so after a reload that second call opens
   * another blank row. Otherwise it appends a blank row, selects its first data column and starts
   * editing.
   */
  public void insertRow() {
    if (isInsertRowMode()) {
      TableUtil.stopEditing(myTable);
      Row newRow = myRows.get(getRowCount() - 1);
      insertRow(newRow).doWhenDone(new Runnable() {
        @Override
        public void run() {
          insertRow();
        }
      });
    }
    else {
      // The blank row has a null value for every column and is numbered one past the current row
      // count.
      myRows.add(new Row(getRowCount() + 1, new Object[myColumns.length]));
      getTableModel().setItems(myRows);
      int selection = myTable.convertRowIndexToView(getRowCount() - 1);
      myTable.getSelectionModel().setSelectionInterval(selection, selection);
      myTable.getColumnModel().getSelectionModel().setSelectionInterval(1, 1);
      TableUtil.scrollSelectionToVisible(myTable);
      myNewRowsCount = 1;
      TableUtil.editCellAt(myTable, selection, 1);
    }
  }

  /**
   * After an edit, moves the editor down one row in the same column, or for the pending new row
   * one column to the right. It does nothing if the table lacks focus, is already editing, has
   * several rows selected, no longer has the row selected, or for the new row has the column
   * deselected.
   */
  private void editCellInRowBelow(Row row, int col) {
    if (!UIUtil.isFocusAncestor(myTable) || myTable.isEditing()) {
      return;
    }
    int[] selectedRows = toModel(myTable.getSelectedRows(), true);
    if (selectedRows.length > 1) {
      return;
    }
    boolean isEditingNewRow = isInsertRowMode() && selectedRows.length == 1 && selectedRows[0] == myRows.size() - 1;
    if (isEditingNewRow && ArrayUtil.indexOf(myTable.getSelectedColumns(), col) == -1) {
      return;
    }
    // The row's model slot is its number minus the page start, for example row 5 on a page
    // starting at 1 is slot 4.
    if (ArrayUtil.indexOf(selectedRows, row.rowNum - getPageStart()) < 0) {
      return;
    }
    // col arrives as an original model index and is turned into a view index through the visible
    // model.
    col = myTable.convertColumnIndexToView(getTableModel().getVisibleIndex(col));
    int index = myTable.convertRowIndexToView(row.rowNum - getPageStart());
    if (!isEditingNewRow) {
      if (index + 1 < getRowCount() && col < myTable.getColumnCount()) {
        scrollTo(getPageStart() + index + 1, col);
        TableUtil.editCellAt(myTable, index + 1, col);
      }
    }
    else if (col < myColumns.length && col < myTable.getColumnCount() - 1) {
      scrollTo(getPageStart() + index, col + 1);
      TableUtil.editCellAt(myTable, index, col + 1);
    }
  }

  /**
   * Saves view indices of the selected rows and columns.
   */
  private static Pair<int[], int[]> storeSelection(final JTable table) {
    return Pair.create(table.getSelectedRows(), table.getSelectedColumns());
  }

  /**
   * Pairs the i-th row with the i-th column, repeating the last entry of the shorter array, each
   * clamped to the model's size. Example: rows [2, 3, 4] and columns [1] select rows 2 to 4 in
   * column 1. An empty array on either side leaves the selection as it was.
   */
  private static void restoreSelection(final JTable table, Pair<int[], int[]> state) {
    int[] rows = state.first;
    int[] columns = state.second;
    int maxRow = table.getModel().getRowCount() - 1;
    int maxCol = table.getModel().getColumnCount() - 1;
    int maxRowSelected = rows.length - 1;
    int maxColSelected = columns.length - 1;
    if (maxRowSelected < 0 || maxColSelected < 0) {
      return;
    }
    table.clearSelection();
    for (int i = 0; i < Math.max(rows.length, columns.length); i++) {
      int row = Math.min(rows[Math.min(i, maxRowSelected)], maxRow);
      int col = Math.min(columns[Math.min(i, maxColSelected)], maxCol);
      table.getSelectionModel().addSelectionInterval(row, row);
      table.getColumnModel().getSelectionModel().addSelectionInterval(col, col);
    }
  }

  /**
   * Example: page start 51 and page end 100 give 50; right after setColumns this is 0.
   */
  public int getCurrentPageSize() {
    return myPageEnd - myPageStart + 1;
  }

  public int getResultSetIndex() {
    return myResultSetIndex;
  }

  public int getRowCount() {
    return myRows.size();
  }

  public int getTotal() {
    return myTotal;
  }

  public int getPageStart() {
    return myPageStart;
  }

  public int getPageEnd() {
    return myPageEnd;
  }

  public void setPageSize(int pageSize) {
    myPageSize = pageSize;
  }

  @Override
  public int getPageSize() {
    return myPageSize;
  }

  @Override
  public void handleError(@NotNull final Throwable error, final Object source) {
    if (source == null) return;
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        Point point;
        Component component;
        if (myFiltersField != null && source == myFiltersField) {
          component = myFiltersEditor.getContentComponent();
          VisualPosition caretPosition = myFiltersEditor.getCaretModel().getVisualPosition();
          point = myFiltersEditor.visualPositionToXY(caretPosition);
          point.translate(0, myFiltersEditor.getContentComponent().getHeight());
        }
        else if (source instanceof ColumnInfo) {
          component = myTable;
          // indexOf relies on the identity equals of the column infos built in createColumnInfo.
          int columnIndex = Arrays.asList(getTableModel().getColumnInfos()).indexOf(source);
          if (columnIndex >= 0) {
            Rectangle rect = myTable.getTableHeader().getHeaderRect(columnIndex);
            point = new Point(rect.x + rect.width / 2, rect.y);
          }
          else {
            Rectangle rect = myTable.getTableHeader().getBounds();
            point = new Point(rect.x + rect.width / 2, rect.y);
          }
        }
        else {
          TabInfo tabInfo = null;
          JBTabs tabs = UIUtil.getParentOfType(JBTabs.class, TableResultPanel.this);
          if (tabs != null) {
            tabInfo = tabs.getTargetInfo();
          }
          if (tabInfo != null) {
            component = tabInfo.getComponent();
            Rectangle rect = tabs.getCurrentTarget().getComponent().getBounds();
            point = new Point(rect.x + rect.width / 2, 0);
          }
          else {
            component = TableResultPanel.this;
            Rectangle bounds = getVisibleRect();
            point = new Point(bounds.width / 2, bounds.height / 2);
          }
        }
        DataSourceUiUtil.showErrorBalloon(error, component, point, component != TableResultPanel.this, false);
      }
    });
  }

  /**
   * Converts the array in place and returns it. Row indices become model slots; column indices
   * become original model indices, where 0 is the row-number column. Example: with the second data
   * column hidden, view column 2 becomes original 3.
   */
  public int[] toModel(int[] idx, boolean rows) {
    for (int i = 0; i < idx.length; i++) {
      idx[i] = rows ? myTable.convertRowIndexToModel(idx[i]) : myTable.convertColumnIndexToModel(idx[i]);
    }
    if (!rows) {
      for (int i = 0; i < idx.length; i++) {
        idx[i] = getTableModel().getOriginalIndex(idx[i]);
      }
    }
    return idx;
  }

  /**
   * Does nothing until the table is in a parent. With no columns the table takes the viewport's
   * size so the empty text has room; otherwise a null preferred size lets the table compute its
   * own.
   */
  private void resizeTable() {
    Container parent = myTable.getParent();
    if (parent == null) return;
    myTable.updateColumnSizes();
    Dimension size = parent.getSize();
    myTable.setPreferredSize(myColumns.length == 0 ? size : null);
    parent.validate();
  }

  @Override
  public void calcData(final DataKey key, final DataSink sink) {
    if (PlatformDataKeys.COPY_PROVIDER.equals(key)) {
      sink.put(PlatformDataKeys.COPY_PROVIDER, new MyCopyProvider());
    }
    else if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.equals(key)) {
      sink.put(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, new MyDeleteProvider());
    }
    else if (TABLE_PANEL_KEY.equals(key)) {
      sink.put(TABLE_PANEL_KEY, this);
    }
  }

  /**
   * Drops the row-number column and maps original index i to myColumns[i - 1], in selection order.
   */
  public List<Column> getSelectedColumns() {
    int[] indices = toModel(myTable.getSelectedColumns(), false);
    if (indices.length == 0) return Collections.emptyList();
    ArrayList<Column> result = ContainerUtil.newArrayList();
    for (int i : indices) {
      if (i > 0) {
        result.add(myColumns[i - 1]);
      }
    }
    return result;
  }

  /**
   * Does nothing for null, hidden (negative visible index) or unmapped columns. If no row is
   * selected, it also selects the first row so the scroll has a target.
   */
  public void showColumn(@Nullable Column column) {
    if (column == null) return;
    int col = getTableModel().getVisibleIndex(column.columnNum + 1);
    if (col < 0) {
      return;
    }
    col = myTable.convertColumnIndexToView(col);
    if (col < 0) {
      return;
    }
    myTable.setColumnSelectionInterval(col, col);
    if (myTable.getSelectedRow() == -1 && myTable.getRowCount() > 0) {
      myTable.getSelectionModel().setSelectionInterval(0, 0);
    }
    TableUtil.scrollSelectionToVisible(myTable);
  }

  /**
   * Each column gets the same direction and the next priority after those already set; sort keys
   * are rebuilt once, and only if some order changed.
   */
  public void sortColumns(@NotNull List<Column> columns, @NotNull SortOrder order) {
    boolean updated = false;
    for (Column column : columns) {
      updated |= updateSortKeys(column, order);
    }
    if (updated) {
      updateSortKeysFromParams();
    }
  }

  /**
   * Re-runs the current query from startIndex with this panel as the error source.
   */
  public ActionCallback reload(int startIndex, boolean forward) {
    return loadInner(myQueryText, startIndex, forward, this);
  }

  /**
   * The loading indicator is switched on through the event thread and off once the callback is
   * either done or rejected.
   */
  protected ActionCallback loadInner(@NotNull final String queryText, final int startIndex, final boolean forward, final Object source) {
    final ActionCallback callback = new ActionCallback();
    callback.doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        stopLoading();
      }
    });
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        startLoading();
      }
    });
    myDataLoader.loadData(queryText, startIndex, forward, myEDTSafeWrapper, callback, source);
    return callback;
  }

  @NotNull
  public ActionCallback reloadWithFilter(Object source) {
    return reloadWithFilter(myFiltersField.getText().trim(), source);
  }

  @NotNull
  public ActionCallback reloadWithFilter(@NotNull String filter, Object source) {
    setFilterText(filter, -1);

    String prevQuery = getQueryText();
    String query = createFilteredQuery();

    if (!Comparing.equal(query, prevQuery)) {
      return loadInner(query, getPageStart(), true, source);
    }

    return new ActionCallback.Done();
  }

  /**
   * Must run on the event thread and needs the filter field and history from createFiltersPanel. A
   * non-blank filter opens a hidden filter bar. When the trimmed text changes, the old text is
   * moved to the front of the history and the field is replaced; a position of 0 or more focuses
   * the field and puts the caret there. Returns whether the text changed.
   */
  public boolean setFilterText(String filter, int position) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (!isFiltersPanelVisible() && !StringUtil.isEmptyOrSpaces(filter)) {
      toggleFiltersPanel();
    }

    String oldFilter = myFiltersField.getText().trim();
    boolean differs = !Comparing.equal(oldFilter, filter.trim());
    if (differs) {
      myFiltersHistory.remove(oldFilter);
      myFiltersHistory.add(0, oldFilter);
      myFiltersField.setText(filter);
    }
    if (position >= 0) {
      myFiltersField.requestFocusInWindow();
      myFiltersField.getCaretModel().moveToOffset(position);
    }
    return differs;
  }

  public boolean isReady() {
    return myRowCounter == -1;
  }

  /**
   * True when no visible columns remain or no rows are loaded.
   */
  public boolean isEmpty() {
    return myColumns.length - myInvisibleColumnCount == 0 || myRows.isEmpty();
  }

  private boolean isInsertRowMode() {
    return myNewRowsCount > 0;
  }

  @Override
  public void dispose() {
    if (myFiltersEditor != null && !myFiltersEditor.isDisposed()) {
      EditorFactory.getInstance().releaseEditor(myFiltersEditor);
    }
    myFiltersEditor = null;
  }

  public TabularDataHandler getEDTSafeWrapper() {
    return myEDTSafeWrapper;
  }

  @NotNull
  public DatabaseDialect getDatabaseDialect() {
    DatabaseDialect dialect = myDataLoader instanceof SingleTableDataAccessor
                              ? ((SingleTableDataAccessor)myDataLoader).detectDatabaseDialect()
                              : GenericDialect.INSTANCE;
    return dialect;
  }

  /**
   * Absolute number of the first selected row in model order, or the page start when nothing is
   * selected.
   */
  public int getCurrentRow() {
    int[] rows = toModel(myTable.getSelectedRows(), true);
    return getPageStart() + (rows.length == 0 ? 0 : rows[0]);
  }

  /**
   * Original model index of the first selected column; with no selection, 1 if there are data
   * columns and 0 otherwise.
   */
  public int getCurrentColumn() {
    int[] cols = toModel(myTable.getSelectedColumns(), false);
    return cols.length == 0 ? myColumns.length > 0 ? 1 : 0 : cols[0];
  }

  /**
   * Row is an absolute row number and col an original model index. If there is nothing to show it
   * is rejected. On the current page, or on the pending row's slot while it is being edited, the
   * cell is selected at once; otherwise the page around it reloads first. Example: row 500 with a
   * page size of 100 reloads from 450.
   */
  public ActionCallback scrollTo(final int row, final int col) {
    if (myTotal + myNewRowsCount == 0) {
      return new ActionCallback.Rejected();
    }
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The edit flag is cleared while the selection changes, so moving away from the pending
        // row does not insert it.
        boolean flag = myEditingInsertedRow;
        myEditingInsertedRow = false;
        myTable.getSelectionModel().clearSelection();
        Pair<int[], int[]> target =
            Pair.create(new int[]{Math.min(row, myTotal + myNewRowsCount) - 1},
                new int[]{Math.min(col, myColumns.length + 1)});
        for (int i = 0, length = target.first.length; i < length; i++) {
          // Turns the clamped one-based row into a page slot: (row - 1) - (pageStart - 1).
          // Example: page start 451 and row 500 give slot 49.
          target.first[i] -= getPageStart() - 1;
        }
        restoreSelection(myTable, target);
        TableUtil.scrollSelectionToVisible(myTable);
        myEditingInsertedRow = flag;
      }
    };
    if (myEditingInsertedRow && row == getPageEnd() + 1 || row >= getPageStart() && row <= getPageEnd()) {
      runnable.run();
      return new ActionCallback.Done();
    }
    else {
      return reload(Math.max(1, row - getCurrentPageSize() / 2), true).doWhenDone(runnable);
    }
  }

  public String getQueryText() {
    return myQueryText;
  }

  protected void setQueryText(String queryText) {
    myQueryText = queryText;
  }

  /**
   * Builds the query that reloadWithFilter compares and runs; here it returns the current query
   * unchanged.
   */
  protected String createFilteredQuery() {
    return myQueryText;
  }

  /**
   * The new size is at least 8 and at most 40, or at most the editor font size if that is larger.
   * Example: 12 with rotation +1 gives 13; a magnification of 1.5 at 12 gives 18. Column widths
   * are reset to 75 so resizeTable can size them for the new font.
   */
  private void changeFontSize(int wheelRotation, double scale) {
    int oldFontSize = myTable.getFont().getSize();
    int newFontSize = (int)Math.max((scale * oldFontSize + wheelRotation), 8);

    newFontSize = Math.min(Math.max(40, myColorsScheme.getEditorFontSize()), newFontSize);

    if (myTable.getFont().getSize() == newFontSize) {
      return;
    }

    myTable.setFont(myTable.getFont().deriveFont((float)newFontSize));
    myTable.getTableHeader().setFont(myTable.getTableHeader().getFont().deriveFont((float)newFontSize));

    FontMetrics metrics = myTable.getFontMetrics(myTable.getFont());
    myTable.setRowHeight(metrics.getHeight() + myTable.getRowMargin());
    int count = myTable.getColumnModel().getColumnCount();
    for (int i = 0; i < count; i++) {
      TableColumn column = myTable.getColumnModel().getColumn(i);
      column.setPreferredWidth(75);
    }
    resizeTable();
  }

  /**
   * Finds the panel through the data context, asks for confirmation with the number of selected
   * rows, and deletes only on OK.
   */
  private static class MyDeleteProvider implements DeleteProvider {
    @Override
    public void deleteElement(@NotNull DataContext dataContext) {
      TableResultPanel resultPanel = TABLE_PANEL_KEY.getData(dataContext);
      List<Row> rows = resultPanel == null ? null : resultPanel.getTable().getSelectedObjects();
      if (rows == null || rows.isEmpty()) {
        return;
      }
      if (Messages.showOkCancelDialog(
          resultPanel,
          DatabaseMessages.message("table.result.confirm.delete.message", rows.size()),
          DatabaseMessages.message("table.result.confirm.delete.title"),
          Messages.getQuestionIcon()) != Messages.OK) return;
      resultPanel.deleteRow(rows);
    }

    @Override
    public boolean canDeleteElement(@NotNull DataContext dataContext) {
      TableResultPanel resultPanel = TABLE_PANEL_KEY.getData(dataContext);
      // Deletion needs single-table mode, a finished load and at least one selected row.
      return resultPanel != null && resultPanel.isSingleTableMode() && resultPanel.isReady() &&
             resultPanel.getTable().getSelectedRowCount() > 0;
    }
  }

  /**
   * One selected cell is copied as its bare value, without column names or row numbers. Larger
   * selections go to the current copy action, run with a synthetic event.
   */
  private class MyCopyProvider implements CopyProvider {
    @Override
    public void performCopy(@NotNull DataContext dataContext) {
      if (getTable().getSelectedRowCount() == 1 && getTable().getSelectedColumnCount() == 1) {
        CustomSeparatedExtractor extractor = getSingleValueExtractor();
        extractor.setIncludeColumnNames(false);
        extractor.setIncludeRowNumbers(false);
        String data = CopyAction.extractSelectedValues(TableResultPanel.this, extractor).toString();
        CopyPasteManager.getInstance().setContents(new TextTransferable(data));
      }
      else {
        AnActionEvent event =
            new AnActionEvent(null, dataContext, "unknown", new Presentation(), ActionManager.getInstance(), 0);
        CopyAction copyAction = CopyAction.getCurrentCopyAction(event);
        copyAction.actionPerformed(event);
      }
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
      // Copying is disabled while a cell is being edited or when there is nothing to copy.
      return !getTable().isEditing() && !TableResultPanel.this.isEmpty();
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
      return true;
    }
  }

  /**
   * Its isStringLiteral returns false for every caption and column, so no value is handled as a
   * string literal.
   */
  static CustomSeparatedExtractor getSingleValueExtractor() {
    return new CustomSeparatedExtractor(new ExternalObjectConverter()) {
      @Override
      protected boolean isStringLiteral(@NotNull String caption, @Nullable Column column) {
        return false;
      }
    };
  }

  /**
   * Index points into myColumns. With toggled false the action always shows unselected, and
   * choosing it calls setColumnEnabled(index, false), hiding the column.
   */
  protected class ToggleColumnAction extends ToggleAction implements DumbAware {
    private final int myIndex;
    private final boolean myToggled;

    public ToggleColumnAction(int index, boolean toggled) {
      super(myColumns[index].name);
      myIndex = index;
      myToggled = toggled;
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      Params params = myParamsMap.get(myColumns[myIndex]);
      return myToggled && (params == null || params.enabled);
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      setColumnEnabled(myIndex, !state);
    }
  }

  private class MyTableView extends TableView<Row> {

    public MyTableView() {
      super(new FilteredListTableModel<Row>(ColumnInfo.EMPTY_ARRAY));

      final JTableHeader tableHeader = getTableHeader();
      if (tableHeader != null) {
        tableHeader.setFocusable(false);
        // Press, release and click are all forwarded because the popup trigger can come on either
        // press or release. The header index is mapped view to model to original, and one is
        // subtracted, so the row-number column arrives as -1.
        tableHeader.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            processEvent(e);
          }

          @Override
          public void mousePressed(MouseEvent e) {
            processEvent(e);
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            processEvent(e);
          }

          private void processEvent(MouseEvent e) {
            int column = convertColumnIndexToModel(tableHeader.columnAtPoint(e.getPoint()));
            if (column < 0) return;
            int index = getTableModel().getOriginalIndex(column);
            onHeaderClicked(index - 1, e);
          }
        });

        // When the table gains focus during an edit, focus is passed to the editor component.
        addFocusListener(new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            if (isEditing()) {
              Component component = getEditorComponent();
              if (component != null) {
                component.requestFocus();
              }
            }
          }
        });
      }
      // Pinch zoom keeps the point over the same spot of its cell: its relative position is taken
      // before the font changes and applied to the resized cell. Example: 25% across a 100-wide
      // cell at x 200 that becomes 150 wide at x 300 returns x 337.
      putClientProperty(Magnificator.CLIENT_PROPERTY_KEY, new Magnificator() {
        @Override
        public Point magnify(final double magnification, final Point at) {
          final int column = columnAtPoint(at);
          final int row = rowAtPoint(at);
          final Rectangle r1 = column >= 0 && row >= 0 ? getCellRect(row, column, true) : getBounds();
          if (r1.width == 0 || r1.height == 0) return at;
          final double xPerc = (double)(at.x - r1.x) / (double)r1.width;
          final double yPerc = (double)(at.y - r1.y) / (double)r1.height;
          TableResultPanel.this.changeFontSize(0, magnification);
          Rectangle r2 = column >= 0 && row >= 0 ? getCellRect(row, column, true) : getBounds();
          return new Point((int)(r2.x + r2.width * xPerc), (int)(r2.y + r2.height * yPerc));
        }
      });
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
      // The row-number column (model index 0) cannot be dragged.
      return new JBTableHeader(this){
        @Override
        public void setDraggedColumn(TableColumn aColumn) {
          if (aColumn != null && aColumn.getModelIndex() <= 0) return;
          super.setDraggedColumn(aColumn);
        }
      };
    }

    @Override
    public void tableChanged(TableModelEvent e) {
      super.tableChanged(e);

      myEventDispatcher.getMulticaster().onTableChanged(TableResultPanel.this);
    }

    @Override
    public FilteredListTableModel<Row> getListTableModel() {
      return (FilteredListTableModel<Row>)super.getListTableModel();
    }

    /**
     * A single middle click hides the column; a popup trigger opens the header menu. For the
     * row-number column (-1) hiding is skipped and addHeaderMenuItems adds nothing.
     */
    private void onHeaderClicked(int column, MouseEvent e) {
      if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON2 && e.getClickCount() == 1) {
        if (column >= 0) {
          setColumnEnabled(column, false);
        }
      }
      else if (e.isPopupTrigger()) {
        DefaultActionGroup actions = new DefaultActionGroup("", true);
        addHeaderMenuItems(column, actions);
        ActionPopupMenu popupMenu = ActionManager.getInstance().createActionPopupMenu("unknown", actions);
        popupMenu.getComponent().show(e.getComponent(), e.getX(), e.getY());
      }
    }

    @Override
    protected TableRowSorter<TableModel> createRowSorter(TableModel model) {
      return new DefaultColumnInfoBasedRowSorter(model) {
        private ColumnInfo myTogglingColumn;

        @Override
        public void toggleSortOrder(int column) {
          int index = getTableModel().getOriginalIndex(column);
          // the index column is not sortable
          if (index == 0) return;
          Column col = myColumns[index - 1];
          if (index > 0 && updateSortKeys(col, null)) {
            myTogglingColumn = getTableModel().getColumnInfos()[column];
            try {
              updateSortKeysFromParams();
            }
            finally {
              myTogglingColumn = null;
            }
          }
        }

        @Override
        public void sort() {
          if (mySortViaOrderBy) return;
          super.sort();
        }

        @Override
        public void setSortKeys(List<? extends SortKey> sortKeys) {
          if (sortKeys != null) {
            setMaxSortKeys(myColumns.length);
            if (sortKeys.size() > getMaxSortKeys()) {
              sortKeys = sortKeys.subList(0, getMaxSortKeys());
            }
          }
          super.setSortKeys(sortKeys);
          myEventDispatcher.getMulticaster().onTableChanged(TableResultPanel.this);
          if (mySortViaOrderBy) {
            reloadWithFilter(myTogglingColumn == null ? TableResultPanel.this : myTogglingColumn);
          }
        }
      };
    }
  }

  /**
   * Collects enabled, sortable columns with a nonzero order, ordered by priority. Example: a at -1
   * and b at 2 give [a ascending, b descending] using visible model indices. Keys equal to the
   * current ones are not set again, so ORDER BY mode does not reload; listeners are still told.
   * With no keys the sort is cleared and true is returned only if there were no keys before.
   */
  private boolean updateSortKeysFromParams() {
    Map<Integer, Column> orderMap = new TreeMap<Integer, Column>();
    for (Column column : myParamsMap.keySet()) {
      Params params = myParamsMap.get(column);
      if (!params.enabled || !getTableModel().getOriginalColumnInfos()[column.columnNum + 1].isSortable() ||
          params.order == 0) continue;
      orderMap.put(Math.abs(params.order), column);
    }

    List<? extends RowSorter.SortKey> prevKeys = myTable.getRowSorter().getSortKeys();
    if (orderMap.isEmpty()) {
      myTable.getRowSorter().setSortKeys(null);
      if (prevKeys.isEmpty()) {
        return true;
      }
      return false;
    }
    int orderIdx = 0;
    RowSorter.SortKey[] keys = new RowSorter.SortKey[orderMap.size()];
    for (Column column : orderMap.values()) {
      Params params = myParamsMap.get(column);
      RowSorter.SortKey key = new RowSorter.SortKey(getTableModel().getVisibleIndex(column.columnNum + 1),
          params.order < 0 ? SortOrder.ASCENDING : SortOrder.DESCENDING);
      keys[orderIdx++] = key;
    }
    if (prevKeys.equals(Arrays.asList(keys))) {
      myEventDispatcher.getMulticaster().onTableChanged(this);
      return false;
    }
    myTable.getRowSorter().setSortKeys(Arrays.asList(keys));
    TableUtil.scrollSelectionToVisible(myTable);
    return true;
  }

  /**
   * Returns whether the column's order changed, creating Params when it has none; unsortable
   * columns are left alone. An explicit direction puts the column last with that direction.
   * Example: others at 1 and -2 with DESCENDING give 3. A null order cycles as in toggleSortOrder.
   */
  private boolean updateSortKeys(Column column, @Nullable SortOrder newOrder) {
    ColumnInfo info = getTableModel().getOriginalColumnInfos()[column.columnNum + 1];
    if (!info.isSortable()) return false;
    Params params = myParamsMap.get(column);
    if (params == null) {
      myParamsMap.put(column, params = new Params());
    }
    int maxOrder = 0;
    for (Column c : myParamsMap.keySet()) {
      if (c == column) continue;
      Params p = myParamsMap.get(c);
      // When this column already has a priority and does not just flip from ascending to
      // descending in place, every column ranked after it moves up one place,
      // keeping its sign. This closes the gap before this column is re-ranked at the end. For
      // example, with this column at -1, the orders 2 and -3 become 1 and -2.
      if (params.order != 0 && !(newOrder == null && params.order < 0) &&
          Math.abs(p.order) > Math.abs(params.order)) {
        p.order = p.order > 0 ? p.order - 1 : p.order + 1;
      }
      maxOrder = Math.max(maxOrder, Math.abs(p.order));
    }
    int prevOrder = params.order;
    params.order = newOrder == SortOrder.ASCENDING ? -maxOrder - 1 :
                   newOrder == SortOrder.DESCENDING ? maxOrder + 1 :
                   newOrder == null ? params.order == 0 ? -maxOrder - 1 :
                                      params.order < 0 ? -params.order : 0 : 0;
    return prevOrder != params.order;
  }

  /**
   * Adds "Hide column" and a "Columns List" entry that runs the FileStructurePopup action and
   * shows its shortcut; nothing is added for the row-number column.
   */
  protected void addHeaderMenuItems(final int column, final DefaultActionGroup actions) {
    if (column < 0) return;
    ToggleColumnAction toggleAction = new ToggleColumnAction(column, false);
    toggleAction.getTemplatePresentation().setText("Hide column");
    actions.add(toggleAction);
    actions.add(new Separator());
    AnAction baseAction = ActionManager.getInstance().getAction("FileStructurePopup");
    AnAction structureAction = new AnAction("Columns List") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        baseAction.actionPerformed(e);
      }
    };
    structureAction.registerCustomShortcutSet(baseAction.getShortcutSet(), null);
    actions.add(structureAction);
  }

  /**
   * Does nothing for a column not in myColumns, matched by equality.
   */
  public void setColumnEnabled(Column column, boolean state) {
    int index = ArrayUtil.indexOf(myColumns, column);
    if (index > -1) {
      setColumnEnabled(index, state);
    }
  }

  /**
   * The flag is always recorded, but the model changes only when its original column infos match
   * the current columns: one per visible column plus the row-number column. Example: 6 columns
   * with 1 invisible expect 6 infos. Otherwise setColumns applies the flag at the next rebuild.
   * Sort keys are rebuilt because hidden columns are left out.
   */
  public void setColumnEnabled(int index, boolean state) {
    Params params = myParamsMap.get(myColumns[index]);
    if (params == null) {
      myParamsMap.put(myColumns[index], params = new Params());
    }
    params.enabled = state;
    ColumnInfo[] infos = getTableModel().getOriginalColumnInfos();
    if (infos.length == myColumns.length + 1 - myInvisibleColumnCount) {
      Pair<int[], int[]> pair = storeSelection(myTable);
      getTableModel().setColumnEnabled(infos[index + 1], state);
      restoreSelection(myTable, pair);
      myTable.updateColumnSizes();
      revalidate();
      repaint();
      updateSortKeysFromParams();
    }
  }

  public FilteredListTableModel<Row> getTableModel() {
    return myTable.getListTableModel();
  }

  /**
   * Filter bar with history, clear and field parts; it is returned only for JdbcEngine loaders and
   * otherwise null. The field highlights SQL for the detected dialect. Enter applies and Escape
   * returns focus to the table, both disabled while a completion lookup is open. Initial
   * visibility comes from the saved project setting.
   */
  @Nullable
  public JPanel createFiltersPanel() {
    myFilterPanel = new EditorHeaderComponent();
    if (!(myDataLoader instanceof JdbcEngine)) return null;
    myFiltersHistory = new ArrayList<String>();

    JPanel filterFieldPanel = new JPanel(new BorderLayout());
    filterFieldPanel.setBorder(BorderFactory.createCompoundBorder(UIUtil.getTextFieldBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    myToggleFiltersHistoryLabel = new JLabel(AllIcons.Actions.Search);
    myToggleFiltersHistoryLabel.setOpaque(true);
    myToggleFiltersHistoryLabel.setBackground(UIUtil.getTextFieldBackground());
    myToggleFiltersHistoryLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        toggleHistoryPopup();
      }
    });
    filterFieldPanel.add(myToggleFiltersHistoryLabel, BorderLayout.WEST);
    JLabel clearFieldLabel = new JLabel(UIUtil.isUnderDarcula() ? AllIcons.Actions.Clean : AllIcons.Actions.CleanLight);
    clearFieldLabel.setOpaque(true);
    clearFieldLabel.setBackground(UIUtil.getTextFieldBackground());
    clearFieldLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        // The bar is hidden and the data reloaded only when clearing actually changed the text.
        if (setFilterText("", -1)) {
          toggleFiltersPanel();
          reloadWithFilter(TableResultPanel.this);
        }
      }
    });
    filterFieldPanel.add(clearFieldLabel, BorderLayout.EAST);
    myFiltersField = new EditorTextField(EditorFactory.getInstance().createDocument(""), getProject(),
        DbSqlUtil.getSqlDialect(getDatabaseDialect()).getAssociatedFileType(),
        false, true) {
      @Override
      protected void updateBorder(@NotNull EditorEx editor) {
        editor.setBorder(IdeBorderFactory.createEmptyBorder(0, 5, 0, 5));
      }

      @Override
      protected boolean shouldHaveBorder() {
        return false;
      }

      @Override
      public void addNotify() {
        super.addNotify();
        // The field's editor is captured once the field joins the component hierarchy, so
        // myFiltersEditor is set only after that.
        myFiltersEditor = myFiltersField.getEditor();
      }

      @Override
      protected EditorEx createEditor() {
        Editor editor = super.createEditor();
        SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(
            DbSqlUtil.getSqlDialect(getDatabaseDialect()), getProject(), null);
        ((EditorEx)editor).setHighlighter(new LexerEditorHighlighter(highlighter, editor.getColorsScheme()));
        ((EditorEx)editor).setEmbeddedIntoDialogWrapper(true);
        return (EditorEx)editor;
      }
    };
    myFiltersField.setSupplementary(true);
    myFiltersField.setOneLineMode(true);
    myFiltersField.setFocusable(false);    
    myFiltersField.setPlaceholder("<Filter criteria>");
    myFiltersField.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 0, 0));
    new AnAction("Apply") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        reloadWithFilter(myFiltersField);
      }

      @Override
      public void update(AnActionEvent e) {
        boolean enabled = LookupManager.getActiveLookup(myFiltersField.getEditor()) == null;
        e.getPresentation().setEnabled(enabled);
      }
    }.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)), myFiltersField);
    new AnAction("Cancel") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        IdeFocusManager.findInstanceByComponent(TableResultPanel.this).requestFocus(myTable, true);
      }

      @Override
      public void update(AnActionEvent e) {
        boolean enabled = LookupManager.getActiveLookup(myFiltersField.getEditor()) == null;
        e.getPresentation().setEnabled(enabled);
      }
    }.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)), myFiltersField);
    filterFieldPanel.add(myFiltersField, BorderLayout.CENTER);
    myFilterPanel.add(filterFieldPanel, BorderLayout.CENTER);
    myFilterPanel.setVisible(PropertiesComponent.getInstance(getProject()).getBoolean(PROP_SHOW_FILTERS, true));
    return myFilterPanel;
  }

  /**
   * Sort orders are cleared before hidden columns are shown again, so the sort-key rebuild inside
   * setColumnEnabled finds no keys; all Params are then dropped.
   */
  public void resetFilters() {
    if (myFiltersField != null) {
      setFilterText("", -1);
    }
    if (myTable.getRowSorter() != null) {
      for (Column column : myParamsMap.keySet()) {
        myParamsMap.get(column).order = 0;
      }
      updateSortKeysFromParams();
    }
    for (int i = 0; i < myColumns.length; i++) {
      Params params = myParamsMap.get(myColumns[i]);
      if (params != null && !params.enabled) {
        setColumnEnabled(i, true);
      }
    }
    myParamsMap.clear();
  }

  /**
   * Puts every original column back in its model order, drops all Params and clears the filter
   * while keeping the selection. In ORDER BY mode it also reloads, with the panel as the source.
   */
  public void resetColumns() {
    Pair<int[], int[]> state = storeSelection(myTable);
    myParamsMap.clear();
    if (myFiltersField != null) setFilterText("", -1);
    FilteredListTableModel<Row> model = getTableModel();
    model.setColumnInfos(model.getOriginalColumnInfos());
    myTable.setModelAndUpdateColumns(model);
    restoreSelection(myTable, state);
    if (mySortViaOrderBy) {
      reloadWithFilter(this);
    }
  }

  /**
   * A second call closes the open popup. Choosing an entry applies it as the filter with the field
   * as the error source, and closing clears the reference so the next call builds a new list from
   * the current history. It is shown only while the panel is on screen.
   */
  private void toggleHistoryPopup() {
    if (myFiltersHistoryPopup == null) {
      final JList list = new JBList(myFiltersHistory);
      final Runnable chooseRunnable = new Runnable() {
        @Override
        public void run() {
          reloadWithFilter((String)list.getSelectedValue(), myFiltersField);
        }
      };
      myFiltersHistoryPopup = JBPopupFactory.getInstance().
          createListPopupBuilder(list).
          setFilteringEnabled(Function.ID).
          setMovable(false).
          setRequestFocus(true).
          setItemChoosenCallback(chooseRunnable).
          createPopup();
      myFiltersHistoryPopup.addListener(new JBPopupAdapter() {
        @Override
        public void onClosed(LightweightWindowEvent event) {
          myFiltersHistoryPopup = null;
        }
      });
      if (isShowing()) {
        myFiltersHistoryPopup.showUnderneathOf(myToggleFiltersHistoryLabel);
      }
    }
    else {
      myFiltersHistoryPopup.cancel();
      myFiltersHistoryPopup = null;
    }
  }

  /**
   * Returns false when there is no filter bar. Otherwise the new visibility is saved to the
   * project setting and the field gets focus when shown.
   */
  public boolean toggleFiltersPanel() {
    if (myFilterPanel == null) return false;
    myFilterPanel.setVisible(!myFilterPanel.isVisible());
    boolean visible = myFilterPanel.isVisible();
    PropertiesComponent.getInstance(getProject()).setValue(PROP_SHOW_FILTERS, String.valueOf(visible));
    if (visible) {
      myFiltersField.requestFocusInWindow();
    }
    return visible;
  }

  public boolean isFiltersPanelVisible() {
    return myFilterPanel != null && myFilterPanel.isVisible();
  }

  /**
   * Gives the filter field a SQL expression fragment with the query as context, bound to the
   * loader's data source. It is skipped without a project or a known data source, and once the
   * field's document already has a PSI file, so it runs at most once per field.
   */
  private void initFilterPsiFile(@NotNull String queryText) {
    if (myFiltersField == null || !(myDataLoader instanceof JdbcEngine)) return;
    LocalDataSource localDataSource = ((JdbcEngine)myDataLoader).getDataSource();
    Project project = getProject();
    if (project == null) return;
    Language sqlDialect = DbSqlUtil.getSqlDialect(getDatabaseDialect());
    final DbDataSourceElement dataSource = DbPsiFacade.getInstance(project).findDataSource(localDataSource.getUniqueId());
    if (dataSource == null) return;
    if (PsiDocumentManager.getInstance(project).getCachedPsiFile(myFiltersField.getDocument()) != null) return;
    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    if (sqlHelper != null) {
      PsiCodeFragment valueFragment = sqlHelper.createExpressionFragment(project, sqlDialect, dataSource, "", queryText);
      Document document = PsiDocumentManager.getInstance(project).getDocument(valueFragment);
      myFiltersField.setDocument(document);
      myFiltersEditor = myFiltersField.getEditor();
    }
  }

  @Nullable
  public EditorTextField getFiltersField() {
    return myFiltersField;
  }

  /**
   * Fired through myEventDispatcher; listeners are removed when the Disposable given to
   * addTableResultListener is disposed.
   */
  public interface Listener extends EventListener{

    void onSelectionChanged(TableResultPanel resultPanel);

    void onTableChanged(TableResultPanel resultPanel);
  }
}
