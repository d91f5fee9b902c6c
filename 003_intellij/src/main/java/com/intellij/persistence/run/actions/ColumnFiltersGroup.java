/*
 * Builds a menu of filter conditions for a single column of an editor result panel. The group is
 * shown only for EditorTableResultPanel. Its children come from the selected row and the one
 * selected column: null checks for nullable columns, then conditions using the selected cell's
 * text, then generic placeholder conditions. LIKE and NOT LIKE are offered only when the column's
 * JDBC type is a string type, and string columns get their placeholder quoted.
 */
package com.intellij.persistence.run.actions;

import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.editor.EditorTableResultPanel;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.run.TabularDataHandler.Column;
import com.intellij.persistence.run.TabularDataHandler.Row;
import com.intellij.persistence.run.ui.TableResultPanel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColumnFiltersGroup extends ActionGroup {
  @Override
  public void update(AnActionEvent e) {
    boolean enabled = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext()) instanceof EditorTableResultPanel;
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  @NotNull
  public AnAction[] getChildren(@Nullable AnActionEvent e) {
    TableResultPanel resultPanel = e == null ? null : TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());

    if (resultPanel == null) {
      return EMPTY_ARRAY;
    }

    List<Column> columns = resultPanel.getSelectedColumns();
    Row row = resultPanel.getTable().getSelectedObject();
    // Without a selected row, or with any number of selected columns other than exactly one, the
    // menu is empty.
    if (row == null || columns.size() != 1) return EMPTY_ARRAY;
    Column column = columns.get(0);
    // columnNum indexes the row's values array, so the cell is read by position.
    Object cellValue = row.values[column.columnNum];
    boolean isString = SQLUtil.isStringType(column.getJdbcType());


    final ArrayList<AnAction> children = new ArrayList<>();

    if (column.isNullable()) {
      children.add(new ColumnFilterAction(column, "IS NULL"));
      children.add(new ColumnFilterAction(column, "IS NOT NULL"));
    }

    addValueRelatedMenuItems(resultPanel, column, cellValue, children);

    children.add(new Separator());
    for (FilterExpression expression : FilterExpression.values()) {
      if (isString || !expression.isStringOnly()) {
        children.add(new ColumnFilterAction(column, expression.getExpression(isString)));
      }
    }
    return children.toArray(new AnAction[children.size()]);
  }

  private static void addValueRelatedMenuItems(TableResultPanel resultPanel, Column column, Object cellValue, List<AnAction> children) {
    // Null, LOB and byte-array cells get no value-based items.
    if (cellValue == null || cellValue instanceof LobInfo || cellValue instanceof byte[]) {
      return;
    }

    boolean isString = SQLUtil.isStringType(column.getJdbcType());
    String valueText = resultPanel.getConverter().objectToString(cellValue, column, resultPanel.getDatabaseDialect(), true);
    // Text with line breaks gets no value items; otherwise the label is cut to 50 characters with
    // an ellipsis when longer.
    if (valueText != null && !valueText.contains("\n")) {
      valueText = StringUtil.first(valueText, 50, true);
      children.add(new Separator());
      for (FilterExpression expression : FilterExpression.values()) {
        if (isString || !expression.isStringOnly()) {
          children.add(new ColumnFilterAction(column, expression.getExpression(isString), cellValue, valueText));
        }
      }
    }
  }

  enum FilterExpression {
    EQUALS("= ?", false),
    NOT_EQUALS("<> ?", false),
    MORE_THAN("> ?", false),
    LESS_THAN("< ?", false),
    LIKE("LIKE '%?%'", true),
    NOT_LIKE("NOT LIKE '%?%'", true);

    private final String myExpression;
    private final boolean myStringOnly;

    FilterExpression(String expression, boolean stringOnly) {
      myExpression = expression;
      myStringOnly = stringOnly;
    }

    public String getExpression(boolean isString) {
      // For string columns a placeholder preceded by a space is quoted, so = ? becomes = '?'. The
      // LIKE patterns stay unchanged because their placeholder follows a quote and percent sign,
      // not a space.
      return isString ? myExpression.replace(" ?", " '?'") : myExpression;
    }

    public boolean isStringOnly() {
      return myStringOnly;
    }
  }
}
