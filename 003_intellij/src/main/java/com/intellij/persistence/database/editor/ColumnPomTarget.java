/*
 * Ties a result grid column and its panel to a PSI element: the target is stored on the element as
 * user data under KEY, and unwrapTarget reads it back, so code holding only the element can reach
 * the grid column.
 */
package com.intellij.persistence.database.editor;

import com.intellij.openapi.util.Key;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a result grid as the target of a PSI element, carried on the element under KEY.
 */
public class ColumnPomTarget {
  public static final Key<ColumnPomTarget> KEY = Key.create("ColumnPomTarget");

  private final TableResultPanel myResultPanel;
  private final TabularDataHandler.Column myColumn;

  public ColumnPomTarget(TableResultPanel resultPanel, TabularDataHandler.Column column) {
    myResultPanel = resultPanel;
    myColumn = column;
  }

  public TableResultPanel getResultPanel() {
    return myResultPanel;
  }

  public TabularDataHandler.Column getColumn() {
    return myColumn;
  }

  @Nullable
  public static ColumnPomTarget unwrapTarget(@Nullable PsiElement element) {
    // Both a null element and an element without the key give null.
    return element == null ? null : element.getUserData(KEY);
  }
}
