/*
 * Lets the user choose, for each result column, whether it is included, its sort position and
 * direction, and a filter text. Each column maps to a Params object in myItems, which is read and
 * written by the four table columns, the Toggle action and the Clear button. A sort order of 0
 * means unsorted, its absolute value is the position, a negative value means ascending and a
 * positive value means descending. Callers can seed the map with setColumnParams and read the
 * results with getColumnParams; the table reads the map live.
 */
package com.intellij.persistence.run.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.ui.ComboBoxTableRenderer;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.psi.DbColumnElementImpl;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TableUtil;
import com.intellij.ui.table.TableView;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import gnu.trove.THashMap;

import icons.DatabaseIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FiltersAndOrderingDialog extends DialogWrapper {
  final private JPanel myPanel = new JPanel(new BorderLayout());
  final private TableView<TabularDataHandler.Column> myTable = new TableView<TabularDataHandler.Column>();
  /**
   * The constructor adds an entry for every row, and the accessors below call get(o) without a
   * null check, so each displayed column must keep its entry.
   */
  final private THashMap<TabularDataHandler.Column, Params> myItems = new THashMap<TabularDataHandler.Column, Params>();
  private final DatabaseTableLongInfo myDatabaseTable;

  public FiltersAndOrderingDialog(JComponent parent, final DatabaseTableLongInfo databaseTable, final TabularDataHandler.Column[] infos) {
    super(parent, false);
    myDatabaseTable = databaseTable;
    setTitle("Filters and Ordering...");
    for (TabularDataHandler.Column info : infos) {
      myItems.put(info, new Params());
    }
    // The model starts with no ColumnInfos; setupControls installs them afterwards.
    myTable.setModelAndUpdateColumns(new ListTableModel<TabularDataHandler.Column>(ColumnInfo.EMPTY_ARRAY, Arrays.asList(infos), 0));
    setupControls();
    // init builds the dialog around createCenterPanel, so the panel has to be filled before this
    // call.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myTable;
  }

  @Override
  protected String getDimensionServiceKey() {
    return "com.intellij.persistence.run.ColumnFilterDialog";
  }


  @Override
  @NotNull
  protected Action[] createActions() {
    return new Action[]{getClearAction(), getOKAction(), getCancelAction(), getHelpAction()};
  }

  private Action getClearAction() {
    return new DialogWrapperAction("&Clear") {
      @Override
      protected void doAction(ActionEvent e) {
        // Resets every entry to its defaults, except that filter becomes null rather than "". It
        // then closes through DialogWrapper's OK path, so the caller receives the cleared values
        // as an accepted result.
        for (Params params : myItems.values()) {
          params.order = 0;
          params.enabled = true;
          params.filter = null;
        }
        FiltersAndOrderingDialog.super.doOKAction();
      }
    };
  }

  @Override
  protected String getHelpId() {
    return "reference.table.editor.filtering";
  }

  @Override
  protected void doOKAction() {
    // Commits any cell edit in progress, such as filter text still being typed, into Params before
    // the dialog closes.
    TableUtil.stopEditing(myTable);
    super.doOKAction();
  }

  private void setupControls() {
    myPanel.add(ScrollPaneFactory.createScrollPane(myTable));
    // The extra height leaves room for the combo box and check box editors.
    myTable.setRowHeight((int)(myTable.getRowHeight() * 1.2));
    myTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    //noinspection unchecked
    myTable.getListTableModel().setColumnInfos(
      new ColumnInfo[] {
        new ColumnInfo<TabularDataHandler.Column, Boolean>(" ") {
          public Class getColumnClass() {
            return Boolean.class;
          }

          public Boolean valueOf(TabularDataHandler.Column o) {
            return myItems.get(o).enabled;
          }

          @Override
          public void setValue(TabularDataHandler.Column o, Boolean value) {
            myItems.get(o).enabled = value;
          }

          public boolean isCellEditable(TabularDataHandler.Column o) {
            return true;
          }

          public int getWidth(final JTable table) {
            return new JCheckBox().getPreferredSize().width + 1;
          }

          @Override
          public TableCellRenderer getRenderer(final TabularDataHandler.Column o) {
            return new BooleanTableCellRenderer() {
              @Override
              public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                final JComponent component =
                        (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                component.setToolTipText(Boolean.TRUE.equals(value) ? "Include" : "Exclude");
                return component;
              }
            };
          }

          @Override
          public TableCellEditor getEditor(TabularDataHandler.Column item) {
            return new BooleanTableCellEditor();
          }
        },
        new ColumnInfo<TabularDataHandler.Column, String>("Name") {
          public Class getColumnClass() {
            return String.class;
          }

          public String valueOf(TabularDataHandler.Column o) {
            return o.name;
          }

          @Override
          public TableCellRenderer getRenderer(final TabularDataHandler.Column o) {
            return new DefaultTableCellRenderer() {
              @Override
              public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
                final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setIcon(getColumnIcon(o));
                return result;
              }
            };
          }
        },
        new ColumnInfo<TabularDataHandler.Column, Integer>("Order") {
          public Class getColumnClass() {
            return String.class;
          }

          public Integer valueOf(TabularDataHandler.Column o) {
            return myItems.get(o).order;
          }

          @Override
          public void setValue(TabularDataHandler.Column o, Integer value) {
            final Params target = myItems.get(o);
            // An unsorted column counts as sitting at position size, past the end. Example with
            // three columns, A=1, B=2 and C=0: setting C to 1 gives prev=3 and next=1, so min=1,
            // max=3 and delta=+1. A moves to 2 and B to 3.
            final int prev = target.order == 0 ? myItems.size() : target.order;
            target.order = value;
            final int next = target.order == 0 ? myItems.size() : target.order;
            // A change of direction only, such as 2 to -2, keeps the position, so no other column
            // has to move.
            if (Math.abs(prev) == Math.abs(target.order)) return;

            // shift the positions of the other sorted columns between the old and the new position
            int min = Math.min(Math.abs(prev), Math.abs(next));
            int max = Math.max(Math.abs(prev), Math.abs(next));
            int delta = Math.abs(prev) > Math.abs(next) ? 1 : -1;
            for (Params item : myItems.values()) {
              if (item == target) continue;
              final int abs = Math.abs(item.order);
              // Only sorted columns whose position lies between the old and new positions are
              // shifted. Adding delta to positives and subtracting it from negatives moves the
              // magnitude while keeping the direction; clearing A=1 among A=1, B=2, C=3 gives B=1
              // and C=2.
              if (abs == 0 || abs < min || abs > max) continue;

              if (item.order > 0) {
                item.order += delta;
              } else {
                item.order -= delta;
              }
            }
            //noinspection unchecked
            myTable.getListTableModel().fireTableDataChanged();
          }

          public boolean isCellEditable(TabularDataHandler.Column o) {
            return true;
          }

          @Override
          public ComboBoxTableRenderer getRenderer(TabularDataHandler.Column o) {
            // The renderer only displays the current value, so it needs just that one entry.
            return getComboBox(new Integer[] {myItems.get(o).order});
          }

          @Override
          public TableCellEditor getEditor(TabularDataHandler.Column o) {
            // Counts the sorted columns, plus one if this column is unsorted, because it may take
            // the next free slot. With two sorted columns and this one unsorted, count=3 and the
            // choices are 0, -1, 1, -2, 2, -3, 3.
            int count = myItems.get(o).order == 0 ? 1 : 0;
            for (Params item : myItems.values()) {
              if (item.order != 0) count++;
            }
            final Integer[] orders = new Integer[2 * count + 1];
            orders[0] = 0;
            for (int i = 1, len = count; i <= len; i++) {
              orders[2 * i - 1] = -i;
              orders[2 * i] = i;
            }
            return getComboBox(orders);
          }

          public int getWidth(final JTable table) {
            ComboBoxTableRenderer panel = new ComboBoxTableRenderer(ArrayUtil.EMPTY_OBJECT_ARRAY);
            //noinspection unchecked
            panel.setText(myTable.getListTableModel().getItems().size() + " desc");
            return panel.getPreferredSize().width;
          }

        },
        new ColumnInfo<TabularDataHandler.Column, String>("Filter") {
          public Class getColumnClass() {
            return String.class;
          }

          @Override
          public String valueOf(TabularDataHandler.Column o) {
            return myItems.get(o).filter;
          }

          @Override
          public void setValue(TabularDataHandler.Column o, String value) {
            myItems.get(o).filter = value;
          }

          public boolean isCellEditable(TabularDataHandler.Column o) {
            return true;
          }

        }
        });

    // Space flips the include flag of the selected row when no cell is being edited. The selection
    // is set again afterwards because fireTableDataChanged clears it.
    new AnAction("Toggle"){
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(!myTable.isEditing() && myTable.getSelectedObject() != null);
      }

      public void actionPerformed(AnActionEvent e) {
        if (myTable.isEditing()) return;
        TabularDataHandler.Column info = myTable.getSelectedObject();
        if (info == null) return;
        final Params item = myItems.get(info);
        item.enabled = !item.enabled;
        //noinspection unchecked
        myTable.getListTableModel().fireTableDataChanged();
        myTable.setSelection(Collections.singleton(info));
      }
    }.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0)), myTable);


    myTable.updateColumnSizes();
    //noinspection unchecked
    myTable.setSelection(Collections.singleton(myTable.getListTableModel().getItems().get(0)));
  }

  @Nullable
  private Icon getColumnIcon(TabularDataHandler.Column o) {
    // Looks up the table's metadata for the column by name; when it is not found, the generic
    // column icon is used.
    final DatabaseColumnInfo field = (DatabaseColumnInfo)DbUtil.findByName(o.name, myDatabaseTable.getColumns());
    return field == null ? DatabaseIcons.Col : DbColumnElementImpl.getIcon(field);
  }

  private static ComboBoxTableRenderer<Integer> getComboBox(final Integer[] orders) {
    return new ComboBoxTableRenderer<Integer>(orders) {
      @Override
      protected String getTextFor(@NotNull Integer value) {
        int val = value;
        // For example, 0 shows " - ", -2 shows "2 asc" and 3 shows "3 desc".
        return val == 0 ? " - " : String.valueOf(Math.abs(val)) + (val < 0 ? " asc" : " desc");
      }

      public boolean isCellEditable(EventObject event) {
        return true;
      }
    };
  }

  public void setColumnParams(Map<TabularDataHandler.Column, Params> paramsMap) {
    // Replaces the entries for the given columns. The same Params objects are stored, so edits
    // made in the dialog change the caller's objects.
    myItems.putAll(paramsMap);
  }

  public THashMap<TabularDataHandler.Column, Params> getColumnParams() {
    // Returns the live map, including its Params objects, not a copy.
    return myItems;
  }

  /**
   * Holds one column's settings. order follows the sign rule of the dialog, and filter is "" by
   * default but null after Clear.
   */
  public static class Params {
    public boolean enabled = true;
    public int order = 0;
    public String filter = "";
  }
}
