/*
 * Panel listing the parameters of each script statement in a two-column table: a bold header row
 * per statement, then its parameter names in sorted order, with an editable value column that
 * writes straight into the ScriptModel. Selecting a row while the panel has focus asks the
 * subclass to highlight the matching script ranges, and caret moves made elsewhere select the
 * matching row. When built by ensureAllParametersAreSet, the panel runs inside a modal dialog that
 * skips header rows, moves editing to the next empty parameter and enables OK only once every
 * value is non-empty. Callers must call documentChanged to fill or refresh the rows.
 */
package com.intellij.persistence.run.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColors;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TableUtil;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nullable;

public abstract class ParametersPanel extends JPanel {
  private final Project myProject;
  private final DialogBuilder myDialog;
  /**
   * Each row pairs a statement index with a parameter name; a null name marks that statement's
   * header row.
   */
  private final TableView<Pair<Integer, String>> myTable;
  private final ListTableModel<Pair<Integer, String>> myTableModel;

  public ParametersPanel(Project project) {
    this(project, null);
  }

  /**
   * A non-null dialog turns on the dialog-only behavior: selection that skips header rows and the
   * automatic move to the next empty parameter.
   */
  private ParametersPanel(Project project, @Nullable DialogBuilder dialog) {
    myProject = project;
    myDialog = dialog;

    setLayout(new BorderLayout());

    myTableModel = new ListTableModel<Pair<Integer,String>>(createColumnInfos());
    myTable = new TableView<Pair<Integer,String>>(myTableModel);
    myTable.setTableHeader(null);
    myTable.setRowSelectionAllowed(true);
    myTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myTable.setShowGrid(true);

    final EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
    final Color bColor = colorsScheme.getColor(DatabaseColors.GRID_SELECTION_BACKGROUND);
    if (bColor != null) {
      myTable.setSelectionBackground(bColor);
    }
    final Color fColor = colorsScheme.getColor(DatabaseColors.GRID_SELECTION_FOREGROUND);
    if (fColor != null) {
      myTable.setSelectionForeground(fColor);
    }

    myTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Ranges are pushed only while focus is inside the panel, so a selection set by
        // caretPositionChanged does not move the editor selection back. A parameter row highlights
        // its occurrences, a header row the whole statement, and no selection clears the
        // highlight.
        if (iAmTheFocusOwner()) {
          Pair<Integer, String> pair = myTable.getSelectedObject();
          if (pair != null) {
            if (pair.second != null) {
              selectRanges(getScriptModel()
                .getParameterRanges(pair.first, pair.second));
            } else {
              selectRanges(Collections.singletonList(getScriptModel().getStatementRange(pair.first)));
            }
          } else {
            selectRanges(Collections.<TextRange>emptyList());

          }
        }
      }
    });
    myTable.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        // After the project is disposed the listener does nothing; if focus only moves to the cell
        // editor or another child, the highlight stays.
        if (myProject.isDisposed()) return;
        if (!iAmTheFocusOwner()) {
          selectRanges(Collections.<TextRange>emptyList());
        }
      }
    });
    if (myDialog != null) {
      // Header rows are not editable in column 1, so a selection landing on one moves to the
      // neighboring row in the direction of travel. With rows header0,p0,header1,p1, moving down
      // from 1 to 2 selects 3, moving up from 3 to 2 selects 1, and the first click on row 0
      // selects 1. In single-selection mode addSelectionInterval replaces the selection, and the
      // event it fires finds an editable row and only records it.
      final ListSelectionListener selectionListener = new ListSelectionListener() {
        int prevIdx = -1;

        public void valueChanged(ListSelectionEvent e) {
          ListSelectionModel rowModel = myTable.getSelectionModel();
          int selection = rowModel.getMaxSelectionIndex();
          int rowCount = myTable.getModel().getRowCount();
          int idx = -1;
          if (selection > -1 && !myTable.isCellEditable(selection, 1)) {
            idx = selection + (selection < prevIdx ? -1 : 1);
            if (idx < 0 || idx > rowCount) idx = prevIdx;
          }
          if (idx >= 0 && idx < rowCount) {
            rowModel.addSelectionInterval(idx, idx);
            prevIdx = idx;
          } else {
            prevIdx = selection;
          }
        }
      };

      myTable.getSelectionModel().addListSelectionListener(selectionListener);
    }
    add(ScrollPaneFactory.createScrollPane(myTable), BorderLayout.CENTER);
  }

  /**
   * True when any parameter of any statement has a null or empty value.
   */
  private static boolean hasUnassignedParameters(ScriptModel model) {
    for (int q = 0, len = model.getStatementsCount(); q < len; ++q) {
      for (String parameter : model.getParameterNames(q)) {
        if (isParameterUnassigned(model, q, parameter)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isParameterUnassigned(ScriptModel model, int query, String parameter) {
    return StringUtil.isEmpty(model.getParameterValue(query, parameter));
  }

  /**
   * Returns true at once when no value is missing; otherwise it shows a modal dialog and returns
   * true only if the dialog closes with OK, which stays disabled until every parameter has a
   * value.
   */
  public static boolean ensureAllParametersAreSet(Project project, final ScriptModel model, String title) {
    if (!hasUnassignedParameters(model)) {
      return true;
    }
    final DialogBuilder builder = new DialogBuilder(project);
    builder.setTitle(title);
    builder.addOkAction();
    builder.addCancelAction();
    builder.setOkActionEnabled(false);
    builder.setDimensionServiceKey("com.intellij.persistence.run.ParametersPanel.Standalone");
    // The dialog has no editor to highlight, so selectRanges does nothing.
    final ParametersPanel paramPanel = new ParametersPanel(project, builder) {
      protected ScriptModel getScriptModel() {
        return model;
      }
      protected void selectRanges(List<TextRange> parameterRanges){}
    };
    builder.setCenterPanel(paramPanel);

    builder.setOkOperation(new Runnable() {
      public void run() {
        // Stops any open cell edit first so the value typed last reaches the model before the
        // dialog closes.
        paramPanel.commit();
        builder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
      }
    });

    // Rows must exist before the dialog shows.
    paramPanel.documentChanged();
    builder.setPreferredFocusComponent(paramPanel);
    // On the panel's first focus, editing jumps to the first empty parameter; the listener then
    // removes itself so this happens only once.
    paramPanel.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        paramPanel.parameterValueSet(null);
        e.getComponent().removeFocusListener(this);
      }

      public void focusLost(FocusEvent e) {
      }
    });
    return builder.show() == DialogWrapper.OK_EXIT_CODE;
  }

  protected abstract ScriptModel getScriptModel();
  protected abstract void selectRanges(List<TextRange> parameterRanges);

  /**
   * True when the focus owner is the panel or any component inside it, such as the table or its
   * cell editor.
   */
  private boolean iAmTheFocusOwner() {
    Component owner = FocusManager.getCurrentManager().getFocusOwner();
    return owner != null && SwingUtilities.isDescendingFrom(owner, this);
  }

  private ColumnInfo[] createColumnInfos() {
    // Header rows are drawn bold on the panel background and never as selected or focused, so they
    // read as headings rather than data.
    final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
      public Component getTableCellRendererComponent(JTable jTable, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
        Pair<Integer, String> pair = myTableModel.getItems().get(row);
        final boolean isSeparator = isSeparator(pair);
        final Component component = super.getTableCellRendererComponent(jTable, object, isSelected && !isSeparator,
                                                                        hasFocus && !isSeparator, row, column);
        if (isSeparator) {
          setFont(jTable.getFont().deriveFont(Font.BOLD));
        }
        if (isSelected && !isSeparator) {
          setBackground(jTable.getSelectionBackground());
          setForeground(jTable.getSelectionForeground());
        } else {
          setBackground(isSeparator ? ParametersPanel.this.getBackground() : jTable.getBackground());
          setForeground(jTable.getForeground());
        }
        return component;
      }
    };


    // One text-field editor is shared by every value cell.
    final JTextField textField = new JTextField();
    textField.setBorder(BorderFactory.createLineBorder(textField.getForeground()));
    final TableCellEditor editor = new DefaultCellEditor(textField);

    return new ColumnInfo[]{
      new ColumnInfo<Pair<Integer, String>, String>(DatabaseMessages.message("jdbc.console.parameter.name.column.title")) {
        public String valueOf(Pair<Integer, String> o) {
          // Header rows show the column title. Parameter rows show the script text of the
          // parameter's first range, so the model must report at least one range for each listed
          // parameter.
          if (isSeparator(o)) return getName();
          final TextRange range = getScriptModel().getParameterRanges(o.first, o.second).iterator().next();
          return range.substring(getScriptModel().getScriptText());
        }

        @Override
        public boolean isCellEditable(Pair<Integer, String> integerStringPair) {
          return false;
        }

        @Override
        public TableCellRenderer getRenderer(Pair<Integer, String> column) {
          return renderer;
        }
      },
      new ColumnInfo<Pair<Integer, String>, String>(DatabaseMessages.message("jdbc.console.parameter.value.column.title")) {
        public String valueOf(Pair<Integer, String> o) {
          if (isSeparator(o)) return getName();
          return ParametersPanel.this.getScriptModel().getParameterValue(o.first, o.second);
        }

        public boolean isCellEditable(Pair<Integer, String> o) {
          return !isSeparator(o);
        }

        public void setValue(Pair<Integer, String> o, String value) {
          String oldValue = getScriptModel().getParameterValue(o.first, o.second);
          // An unchanged value returns early, so parameterValueSet and the move to the next empty
          // parameter run only on a real change.
          if (Comparing.equal(oldValue, value)) return;
          getScriptModel().setParameterValue(o.first, o.second, value);
          parameterValueSet(o);
        }

        public TableCellRenderer getRenderer(Pair<Integer, String> pair) {
          return renderer;
        }

        @Override
        public TableCellEditor getEditor(Pair<Integer, String> pair) {
          return editor;
        }
      }
    };
  }

  /**
   * Works only in dialog mode: it searches circularly, starting after oldPair, for the next
   * parameter row with an empty value and schedules editing it, then recomputes whether OK is
   * allowed. With null, indexOf gives -1, so the scan covers rows from 0 to the end once, without
   * wrapping.
   */
  private void parameterValueSet(@Nullable Pair<Integer, String> oldPair) {
    if (myDialog != null) {
      final List<Pair<Integer, String>> items = myTable.getListTableModel().getItems();
      int index = items.indexOf(oldPair);
      int len = items.size();
      // With 4 rows and index 2, the scan visits 3, wraps to 0 through i = -1 and the increment,
      // then visits 1 and stops before row 2.
      for (int i = index + 1; i != index; ++i) {
        if (i >= len) {
          if (index == -1) break;
          i = -1;
        } else {
          Pair<Integer, String> pair = items.get(i);
          if (!isSeparator(pair) && isParameterUnassigned(getScriptModel(), pair.first, pair.second)) {
            final int nextRow = i;
            // The edit runs later with the current modality so it can run while the modal dialog
            // is open, and it is dropped if the dialog has closed by then.
            ModalityState state = ModalityState.current();
            final Runnable runnable = new Runnable() {
              public void run() {
                if (!myDialog.getDialogWrapper().isShowing()) return;
                myTable.setSelection(Collections.singleton(pair));
                TableUtil.scrollSelectionToVisible(myTable);
                TableUtil.editCellAt(myTable, nextRow, 1);
              }
            };
            ApplicationManager.getApplication().invokeLater(runnable, state);
            break;
          }
        }
      }
      final boolean wasEnabled = myDialog.getDialogWrapper().isOKActionEnabled();
      final boolean okEnabled = !hasUnassignedParameters(getScriptModel());
      myDialog.setOkActionEnabled(okEnabled);
      // Focus goes to the default button only when OK has just become enabled, so Enter can
      // confirm right away.
      if (!wasEnabled && okEnabled) {
        IdeFocusManager.getInstance(myProject).requestFocus(myDialog.getDialogWrapper().getRootPane().getDefaultButton(), true);
      }
    }
  }

  private static boolean isSeparator(Pair<Integer, String> o) {
    return o.second == null;
  }

  public void documentChanged() {
    int count = getScriptModel().getStatementsCount();
    final ArrayList<Pair<Integer, String>> newItems = new ArrayList<Pair<Integer, String>>();
    for (int i = 0; i < count; ++i) {
      final Collection<String> parameterNames = getScriptModel().getParameterNames(i);
      if (!parameterNames.isEmpty()) {
        newItems.add(Pair.<Integer, String>create(i, null));
        // The TreeSet sorts the names and drops duplicates, which keeps the row order stable.
        for (String name : new TreeSet<String>(parameterNames)) {
          newItems.add(Pair.create(i, name));
        }
      }
    }
    // The table structure is rebuilt only when the rows actually differ.
    if (!myTableModel.getItems().equals(newItems)) {
      myTableModel.setItems(newItems);
      myTableModel.fireTableStructureChanged();
    }
    if (newItems.isEmpty()) {
      myTable.getEmptyText().setText("No parameters present");
    }
  }

  public void caretPositionChanged(int offset) {
    if (iAmTheFocusOwner()) return;// ignore caret notifications while the panel has focus
    // Moves the table selection without sending ranges back to the editor, since the selection
    // listener pushes ranges only while the panel has focus.
    final int row = getRowForOffset(offset);
    if (row > -1) {
      myTable.getSelectionModel().setSelectionInterval(row, row);
      TableUtil.scrollSelectionToVisible(myTable);
    } else {
      myTable.clearSelection();
    }
  }

  /**
   * Focuses the table and opens the value cell for the row at offset; on a header row the value
   * column is not editable.
   */
  public void tryEditParameterValue(int offset) {
    final int row = getRowForOffset(offset);
    if (row > -1) {
      IdeFocusManager.getInstance(myProject).requestFocus(myTable, true);
      TableUtil.editCellAt(myTable, row, 1);
    }
  }

  /**
   * Finds the row of the parameter at offset within the statement at offset. When offset is not on
   * a parameter, it returns the statement's header row, which comes first, and it returns -1 when
   * that statement has no rows.
   */
  private int getRowForOffset(int offset) {
    String parameter = getScriptModel().getParameterAt(offset);
    int query = getScriptModel().getStatementAt(offset);
    int idx = -1;
    for (Pair<Integer, String> pair : myTableModel.getItems()) {
      idx++;
      if (pair.first == query && (parameter==null || parameter.equals(pair.second))) {
        return idx;
      }
    }
    return -1;
  }

  public void commit() {
    // Stopping the edit writes the editor's pending text to the model through the value column's
    // setValue.
    TableUtil.stopEditing(myTable);
  }

  public JComponent getPreferredFocusedComponent() {
    return myTable;
  }
}
