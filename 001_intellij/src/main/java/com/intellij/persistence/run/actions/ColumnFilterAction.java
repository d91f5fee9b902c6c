/*
 * An action that filters a result table on one column. The constructor builds the menu text from
 * the column name and an expression that may hold a '?' placeholder. actionPerformed finds the
 * TableResultPanel in the event's data context and builds the filter statement with a DdlBuilder
 * for that panel's dialect. If the expression has a placeholder but no value was given, the text
 * goes into the panel's filter field with the caret where the value belongs, and nothing is
 * reloaded.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.TableResultPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColumnFilterAction extends AnAction implements DumbAware {
  private TabularDataHandler.Column myColumn;
  private String myExpression;
  private Object myValue;

  public ColumnFilterAction(@NotNull TabularDataHandler.Column column, @NotNull String expression) {
    this(column, expression, null, null);
  }

  public ColumnFilterAction(@NotNull TabularDataHandler.Column column,
                            @NotNull String expression,
                            @Nullable Object value,
                            @Nullable String value4Display) {
    // The menu text has to be computed before the fields are set, because the super call must come
    // first.
    super(makeFilterText(column, expression, value4Display));
    myColumn = column;
    myExpression = expression;
    myValue = value;
  }

  private static String makeFilterText(@NotNull TabularDataHandler.Column column, @NotNull String expression, String value) {
    // Underscores are doubled so that they show literally in the action text instead of being read
    // as mnemonic markers.
    final String columnName = column.name.replace("_", "__");
    final int paramPosition = expression.indexOf('?');
    if (paramPosition < 0) return columnName + " " + expression;
    // Every '?' is replaced. For example, column "user_id" with expression "= ?" and no display
    // value gives "user__id = ...".
    return columnName + " " + expression.replace("?", value == null ? "..." : value);
  }

  /**
   * This override is empty, so the action stays enabled in every context.
   */
  @Override
  public void update(AnActionEvent e) {
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (resultPanel == null) return;
    setColumnFilter(resultPanel, myColumn, myExpression, myValue);
  }

  private static void setColumnFilter(final TableResultPanel resultPanel,
                                      final TabularDataHandler.Column column,
                                      String expression,
                                      Object value) {
    final DatabaseDialect dialect = resultPanel.getDatabaseDialect();
    final DdlBuilder builder = DbImplUtil.createBuilderForUIExec(dialect);

    // This is the placeholder's index within the bare expression, or -1 if there is none.
    int caretPos = expression.indexOf('?');

    builder.identifier(column.name).space();
    // Adds the length of the quoted identifier plus the space, so the index points into the full
    // statement. For example, builder text "name " (5 chars) and expression "= ?" give 5 + 2 = 7,
    // the end of "name = ".
    if (caretPos >= 0) caretPos += builder.length();
    if (value != null) expression = expression.replace("?", value.toString());
    else expression = expression.replace("?", "");
    builder.plain(expression);

    final String text = builder.getStatement();

    // This amounts to caretPos < 0 || value != null: a complete condition is applied at once by
    // reloading with it.
    if (caretPos < 0 || (caretPos >= 0 && value != null)) {
      resultPanel.reloadWithFilter(text, resultPanel.getFiltersField());
    }
    else {
      // With a placeholder and no value, only the text is shown, with the caret at the spot where
      // the user types the value.
      resultPanel.setFilterText(text, caretPos);
    }
  }
}
