// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.EditableModel;
import com.intellij.util.ui.EmptyIcon;
import host.ActionManagerImpl;

import javax.swing.*;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a list, table or tree in a panel under a toolbar of Add / Remove / Edit / Up / Down buttons
 * and extra actions. Without a handler given, a list or table whose model is editable gets the
 * model's own add, remove and move.
 */
public abstract class ToolbarDecorator {
  protected AnActionButtonRunnable myAddAction;
  protected AnActionButtonRunnable myRemoveAction;
  protected AnActionButtonRunnable myEditAction;
  protected AnActionButtonRunnable myUpAction;
  protected AnActionButtonRunnable myDownAction;
  protected AnActionButtonUpdater myAddActionUpdater;
  protected AnActionButtonUpdater myRemoveActionUpdater;
  protected AnActionButtonUpdater myEditActionUpdater;
  private boolean myAddDisabled;
  private boolean myRemoveDisabled;
  private boolean myUpDownDisabled;
  private boolean myForcedDnD;
  private final List<AnActionButton> myExtraActions = new ArrayList<>();
  private final List<AnActionButton> myButtons = new ArrayList<>();
  private final List<AbstractButton> mySwingButtons = new ArrayList<>();
  private JToolBar myActionsPanel;

  protected abstract JComponent getComponent();

  /** The model's own add/remove/move, used when no handler was given; null when the component has none. */
  protected abstract EditableModel getEditableModel();

  protected abstract int[] getSelectedIndices();

  protected abstract void selectIndex(int index);

  protected abstract void installUpdaters(Runnable update);

  public static ToolbarDecorator createDecorator(JList list) {
    return new ListDecorator(list);
  }

  public static ToolbarDecorator createDecorator(JTable table) {
    return new TableDecorator(table);
  }

  public static ToolbarDecorator createDecorator(JTree tree) {
    return new TreeDecorator(tree);
  }

  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) { myAddAction = action; myAddDisabled = false; return this; }
  public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) { myRemoveAction = action; myRemoveDisabled = false; return this; }
  public ToolbarDecorator setEditAction(AnActionButtonRunnable action) { myEditAction = action; return this; }
  public ToolbarDecorator setMoveUpAction(AnActionButtonRunnable action) { myUpAction = action; return this; }
  public ToolbarDecorator setMoveDownAction(AnActionButtonRunnable action) { myDownAction = action; return this; }
  public ToolbarDecorator setAddActionUpdater(AnActionButtonUpdater updater) { myAddActionUpdater = updater; return this; }
  public ToolbarDecorator setRemoveActionUpdater(AnActionButtonUpdater updater) { myRemoveActionUpdater = updater; return this; }
  public ToolbarDecorator setEditActionUpdater(AnActionButtonUpdater updater) { myEditActionUpdater = updater; return this; }
  public ToolbarDecorator disableAddAction() { myAddDisabled = true; return this; }
  public ToolbarDecorator disableRemoveAction() { myRemoveDisabled = true; return this; }
  public ToolbarDecorator disableUpDownActions() { myUpDownDisabled = true; return this; }
  /**
   * In this stub disableUpAction hides the Down button as well, unlike the platform, where it
   * drops only the Up button and Down stays.
   */
  public ToolbarDecorator disableUpAction() { myUpDownDisabled = true; return this; }
  /**
   * The stub ignores this call and always puts the toolbar above the component, while the platform
   * uses it to place the toolbar on top and give it the usual toolbar look.
   */
  public ToolbarDecorator setAsUsualTopToolbar() { return this; }
  /**
   * The flag set here is never read in this stub, so rows cannot be dragged, whereas the platform
   * then lets the user reorder rows by drag and drop.
   */
  public ToolbarDecorator setForcedDnD() { myForcedDnD = true; return this; }

  public ToolbarDecorator addExtraAction(AnActionButton action) {
    myExtraActions.add(action);
    return this;
  }

  /** The toolbar, once the panel is made. */
  public JComponent getActionsPanel() {
    return myActionsPanel;
  }

  /** The toolbar's buttons, in order, once the panel is made. */
  public List<AnActionButton> getActionButtons() {
    return myButtons;
  }

  private EditableModel model() {
    return getEditableModel();
  }

  public JPanel createPanel() {
    JComponent component = getComponent();
    EditableModel model = model();
    if (!myAddDisabled && myAddAction == null && model != null) {
      myAddAction = button -> {
        model.addRow();
        int count = rowCount();
        if (count > 0) selectIndex(count - 1);
      };
    }
    if (!myRemoveDisabled && myRemoveAction == null && model != null) {
      myRemoveAction = button -> {
        int[] selected = getSelectedIndices();
        for (int i = selected.length - 1; i >= 0; i--) model.removeRow(selected[i]);
        int count = rowCount();
        if (selected.length > 0 && count > 0) selectIndex(Math.min(selected[0], count - 1));
      };
    }
    if (!myUpDownDisabled && model != null && !(this instanceof TreeDecorator)) {
      if (myUpAction == null) myUpAction = button -> move(model, -1);
      if (myDownAction == null) myDownAction = button -> move(model, 1);
    }

    // The stub passes no icon, so Add, Remove, Edit, Up and Down show as text buttons; the
    // platform shows them as icon buttons.
    if (!myAddDisabled && myAddAction != null) addButton("Add", null, myAddAction, myAddActionUpdater, false);
    if (!myRemoveDisabled && myRemoveAction != null) addButton("Remove", null, myRemoveAction, myRemoveActionUpdater, true);
    if (myEditAction != null) addButton("Edit", null, myEditAction, myEditActionUpdater, true);
    if (!myUpDownDisabled && myUpAction != null) addButton("Up", null, myUpAction, null, true);
    if (!myUpDownDisabled && myDownAction != null) addButton("Down", null, myDownAction, null, true);
    myButtons.addAll(myExtraActions);

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    for (AnActionButton button : myButtons) {
      button.setContextComponent(component);
      Presentation p = button.getTemplatePresentation();
      JButton swingButton = new JButton(p.getIcon() != null && !(p.getIcon() instanceof EmptyIcon) ? null : p.getTextWithoutMnemonic(), p.getIcon());
      swingButton.setToolTipText(p.getTextWithoutMnemonic());
      swingButton.setFocusable(false);
      swingButton.addActionListener(e -> {
        if (ActionManagerImpl.performFromComponent(button, component, ActionPlaces.UNKNOWN, null)) updateButtons();
      });
      button.setButtonComponent(swingButton);
      toolBar.add(swingButton);
      mySwingButtons.add(swingButton);
    }

    myActionsPanel = toolBar;
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(toolBar, BorderLayout.NORTH);
    panel.add(component instanceof JTable || component instanceof JList || component instanceof JTree
              ? new JBScrollPane(component) : component, BorderLayout.CENTER);
    // Buttons here are re-enabled only through these listeners and after an action runs, whereas
    // the platform's action toolbar also updates its actions on its own.
    installUpdaters(this::updateButtons);
    updateButtons();
    return panel;
  }

  private int rowCount() {
    JComponent c = getComponent();
    if (c instanceof JTable) return ((JTable)c).getRowCount();
    if (c instanceof JList) return ((JList<?>)c).getModel().getSize();
    return 0;
  }

  private void move(EditableModel model, int delta) {
    int[] selected = getSelectedIndices();
    if (selected.length != 1) return;
    int from = selected[0];
    int to = from + delta;
    if (to < 0 || to >= rowCount() || !model.canExchangeRows(from, to)) return;
    model.exchangeRows(from, to);
    selectIndex(to);
  }

  /** Enables each button as its updater (and the selection) says. */
  public void updateButtons() {
    JComponent component = getComponent();
    DataContext context = ActionManagerImpl.getDataContextFor(component);
    for (int i = 0; i < myButtons.size() && i < mySwingButtons.size(); i++) {
      AnActionButton button = myButtons.get(i);
      Presentation presentation = button.getTemplatePresentation().clone();
      AnActionEvent event = new AnActionEvent(null, context, ActionPlaces.UNKNOWN, presentation, ActionManager.getInstance(), 0);
      try {
        button.update(event);
      }
      catch (RuntimeException e) {
        presentation.setEnabled(false);
      }
      mySwingButtons.get(i).setEnabled(presentation.isEnabled());
      mySwingButtons.get(i).setVisible(presentation.isVisible());
    }
  }

  private void addButton(String text, Icon icon, AnActionButtonRunnable runnable, AnActionButtonUpdater updater, boolean needsSelection) {
    AnActionButton button = new AnActionButton(text, icon) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        runnable.run(this);
      }

      @Override
      public void updateButton(AnActionEvent e) {
        if (needsSelection && getSelectedIndices().length == 0 && !(ToolbarDecorator.this instanceof TreeDecorator)) {
          e.getPresentation().setEnabled(false);
        }
      }
    };
    if (updater != null) button.addCustomUpdater(updater);
    myButtons.add(button);
  }

  private static final class ListDecorator extends ToolbarDecorator {
    private final JList myList;

    ListDecorator(JList list) {
      myList = list;
    }

    @Override
    protected JComponent getComponent() {
      return myList;
    }

    @Override
    protected EditableModel getEditableModel() {
      ListModel model = myList.getModel();
      if (model instanceof EditableModel) return (EditableModel)model;
      if (model instanceof DefaultListModel) {
        DefaultListModel m = (DefaultListModel)model;
        return new EditableModel() {
          @Override public void addRow() { }
          @Override public void removeRow(int index) { m.remove(index); }
          @Override @SuppressWarnings("unchecked") public void exchangeRows(int a, int b) {
            Object o = m.get(a); m.set(a, m.get(b)); m.set(b, o);
          }
          @Override public boolean canExchangeRows(int a, int b) { return true; }
        };
      }
      return null;
    }

    @Override
    protected int[] getSelectedIndices() {
      return myList.getSelectedIndices();
    }

    @Override
    protected void selectIndex(int index) {
      myList.setSelectedIndex(index);
      myList.ensureIndexIsVisible(index);
    }

    @Override
    protected void installUpdaters(Runnable update) {
      myList.addListSelectionListener(e -> update.run());
      myList.getModel().addListDataListener(new ListDataListener() {
        @Override public void intervalAdded(ListDataEvent e) { update.run(); }
        @Override public void intervalRemoved(ListDataEvent e) { update.run(); }
        @Override public void contentsChanged(ListDataEvent e) { update.run(); }
      });
    }
  }

  private static final class TableDecorator extends ToolbarDecorator {
    private final JTable myTable;

    TableDecorator(JTable table) {
      myTable = table;
    }

    @Override
    protected JComponent getComponent() {
      return myTable;
    }

    @Override
    protected EditableModel getEditableModel() {
      TableModel model = myTable.getModel();
      if (!(model instanceof EditableModel)) return null;
      EditableModel editable = (EditableModel)model;
      // the table's rows are in view order; the model takes model indices
      return new EditableModel() {
        @Override public void addRow() { stopEditing(); editable.addRow(); }
        @Override public void removeRow(int index) { stopEditing(); editable.removeRow(myTable.convertRowIndexToModel(index)); }
        @Override public void exchangeRows(int a, int b) {
          stopEditing();
          editable.exchangeRows(myTable.convertRowIndexToModel(a), myTable.convertRowIndexToModel(b));
        }
        @Override public boolean canExchangeRows(int a, int b) {
          return editable.canExchangeRows(myTable.convertRowIndexToModel(a), myTable.convertRowIndexToModel(b));
        }
      };
    }

    private void stopEditing() {
      TableUtil.stopEditing(myTable);
    }

    @Override
    protected int[] getSelectedIndices() {
      return myTable.getSelectedRows();
    }

    @Override
    protected void selectIndex(int index) {
      myTable.getSelectionModel().setSelectionInterval(index, index);
      myTable.scrollRectToVisible(myTable.getCellRect(index, 0, true));
    }

    @Override
    protected void installUpdaters(Runnable update) {
      myTable.getSelectionModel().addListSelectionListener(e -> update.run());
      myTable.getModel().addTableModelListener(e -> update.run());
    }
  }

  private static final class TreeDecorator extends ToolbarDecorator {
    private final JTree myTree;

    TreeDecorator(JTree tree) {
      myTree = tree;
    }

    @Override
    protected JComponent getComponent() {
      return myTree;
    }

    @Override
    protected EditableModel getEditableModel() {
      return null;
    }

    @Override
    protected int[] getSelectedIndices() {
      int[] rows = myTree.getSelectionRows();
      return rows == null ? new int[0] : rows;
    }

    @Override
    protected void selectIndex(int index) {
      myTree.setSelectionRow(index);
    }

    @Override
    protected void installUpdaters(Runnable update) {
      myTree.addTreeSelectionListener(e -> update.run());
      TreeModel model = myTree.getModel();
      if (model != null) {
        model.addTreeModelListener(new javax.swing.event.TreeModelListener() {
          @Override public void treeNodesChanged(javax.swing.event.TreeModelEvent e) { update.run(); }
          @Override public void treeNodesInserted(javax.swing.event.TreeModelEvent e) { update.run(); }
          @Override public void treeNodesRemoved(javax.swing.event.TreeModelEvent e) { update.run(); }
          @Override public void treeStructureChanged(javax.swing.event.TreeModelEvent e) { update.run(); }
        });
      }
    }
  }
}
