/*
 * Toolbar action that inserts a new row into the table result panel taken from the event's data
 * context. update shows the action only for editable panels. It enables the action when the panel
 * is ready, has columns, is not missing a required table column, and is not being triggered by a
 * key press while a cell is edited. actionPerformed only asks the panel to insert a row.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.Comparing;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.TabularDataHandler.Column;
import com.intellij.persistence.run.ui.TableResultPanel;

import icons.DatabaseIcons;

import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

public class AddRowAction extends DumbAwareAction {
  public AddRowAction() {
    super(null, null, DatabaseIcons.AddRow);
  }

  @Override
  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    boolean visible = resultPanel != null && resultPanel.isEditable();
    e.getPresentation().setVisible(visible);
    List<Column> columns = visible ? resultPanel.getColumns() : null;
    DatabaseTableLongInfo table = resultPanel == null ? null : resultPanel.getDatabaseTable();
    // columns is fetched only when visible is true, and the && chain stops before
    // columns.isEmpty() otherwise, so it is never read as null.
    boolean enabled = visible && resultPanel.isReady() && !columns.isEmpty();
    if (enabled && table != null) {
      // a required table column missing from the result makes inserting impossible
      for (DatabaseColumnInfo column : table.getColumns()) {
        String name = column.getName();
        boolean found = false;
        //noinspection ForLoopReplaceableByForEach
        for (Iterator<Column> iterator = columns.iterator(); iterator.hasNext(); ) {
          TabularDataHandler.Column column1 = iterator.next();
          // The false argument makes the name match ignore case, so a result column ID matches a
          // table column id.
          if (Comparing.strEqual(name, column1.name, false)) {
            found = true;
            break;
          }
        }

        // A column absent from the result blocks insertion only if the database cannot fill it:
        // not auto-increment, no default and not nullable. For example, an absent NOT NULL column
        // without a default disables the action, while an absent nullable column does not.
        if (!found && !column.isAutoIncrement() && column.getDefault() == null && !column.isNullable()) {
          enabled = false;
          break;
        }
      }
    }

    // While a cell is being edited, an event coming from a key press leaves the action disabled;
    // any other input event, or none at all, keeps it enabled.
    if (enabled && resultPanel.getTable().isEditing()) {
      enabled = !(e.getInputEvent() instanceof KeyEvent);
    }

    e.getPresentation().setEnabled(enabled);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (resultPanel == null) return;
    resultPanel.insertRow();
  }
}
