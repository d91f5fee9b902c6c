/*
 * Base for actions that work on result-table columns, with subclasses for toggling visibility and
 * for sorting. update and actionPerformed both resolve the panel, collect the target columns and
 * stop when none are found. update then consults the isEnabled hook, while actionPerformed passes
 * the columns to the subclass's abstract method. Columns come from selected PSI elements that wrap
 * column targets of the same panel. When there is no PSI selection and the subclass opts in
 * through availableInTable, they come from the panel's own column selection instead.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.database.editor.ColumnPomTarget;
import com.intellij.persistence.run.TabularDataHandler.Column;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SortOrder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColumnAction extends DumbAwareAction {
  public ColumnAction() {
    super(null, null, null);
  }

  /**
   * Hook called only with a non-null panel and a non-empty column list; overrides may also change
   * the presentation, as Visibility does for its text.
   */
  protected boolean isEnabled(TableResultPanel resultPanel, List<Column> columns, AnActionEvent e) {
    return true;
  }

  /**
   * Returning true lets the action fall back to the table's selected columns when the data context
   * holds no PSI array; of the subclasses here, only the sort actions do this.
   */
  protected boolean availableInTable() {
    return false;
  }

  protected abstract void actionPerformed(TableResultPanel resultPanel, List<Column> columns);

  @Override
  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.getTableResultPanel(e.getDataContext());
    boolean enabled = false;

    if (resultPanel != null) {
      List<Column> columns = getSelectedColumns(resultPanel, e.getDataContext(), availableInTable());
      if (!columns.isEmpty()) {
        enabled = isEnabled(resultPanel, columns, e);
      }
    }

    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.getTableResultPanel(e.getDataContext());
    if (resultPanel == null) {
      return;
    }

    List<Column> columns = getSelectedColumns(resultPanel, e.getDataContext(), availableInTable());
    if (columns.isEmpty()) {
      return;
    }

    actionPerformed(resultPanel, columns);
  }

  private static List<Column> getSelectedColumns(@Nullable TableResultPanel resultPanel,
                                                 @NotNull DataContext dataContext,
                                                 boolean allowInTable) {
    PsiElement[] selectedPsi = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext);
    // A PSI array, even an empty one, takes precedence; the table selection is used only when the
    // array is absent.
    if (selectedPsi == null) return allowInTable && resultPanel != null ? resultPanel.getSelectedColumns() : Collections.<Column>emptyList();

    List<Column> result = new ArrayList<>(selectedPsi.length);
    for (PsiElement element : selectedPsi) {
      ColumnPomTarget target = ColumnPomTarget.unwrapTarget(element);
      // Elements that do not unwrap to a column target of this same panel are skipped, so a PSI
      // selection of other items yields an empty list and the action is disabled.
      if (target != null && target.getResultPanel() == resultPanel) {
        result.add(target.getColumn());
      }
    }
    return result;
  }

  public static class Visibility extends ColumnAction {
    @Override
    protected boolean isEnabled(TableResultPanel resultPanel, List<Column> columns, AnActionEvent e) {
      // The first selected column decides the direction for all of them. If its params exist and
      // are not enabled, the text says Show; otherwise, including when params are missing, it says
      // Hide. For example, two columns whose first is hidden give Show Columns.
      TableResultPanel.Params firstParam = resultPanel.getColumnParams().get(ContainerUtil.getFirstItem(columns));
      boolean toShow = firstParam != null && !firstParam.enabled;
      boolean single = columns.size() == 1;
      e.getPresentation().setText((toShow ? "Show " : "Hide ") + (single ? "Column" : "Columns"));
      return true;
    }

    @Override
    protected void actionPerformed(TableResultPanel resultPanel, List<Column> columns) {
      TableResultPanel.Params firstParam = resultPanel.getColumnParams().get(ContainerUtil.getFirstItem(columns));
      // The direction is recomputed from the first column and applied to every selected column, so
      // a mixed selection follows the first column's state.
      boolean toShow = firstParam != null && !firstParam.enabled;
      for (Column column : columns) {
        resultPanel.setColumnEnabled(column, toShow);
      }
    }
  }

  /**
   * Sort actions pass one SortOrder for all selected columns to the panel; SortReset passes
   * UNSORTED.
   */
  private static abstract class SortAction extends ColumnAction {
    @Override
    protected boolean availableInTable() {
      return true;
    }

    protected abstract SortOrder getSortOrder();

    @Override
    protected void actionPerformed(TableResultPanel resultPanel, List<Column> columns) {
      resultPanel.sortColumns(columns, getSortOrder());
    }
  }

  public static class SortAsc extends SortAction {
    @Override
    protected SortOrder getSortOrder() {
      return SortOrder.ASCENDING;
    }
  }

  public static class SortDesc extends SortAction {
    @Override
    protected SortOrder getSortOrder() {
      return SortOrder.DESCENDING;
    }
  }

  public static class SortReset extends SortAction {
    @Override
    protected SortOrder getSortOrder() {
      return SortOrder.UNSORTED;
    }
  }
}
