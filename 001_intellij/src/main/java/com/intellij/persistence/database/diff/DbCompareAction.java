/*
 * Offers a Compare action in the database view. update shows the action only when a project is
 * open and exactly two schemas, or exactly two tables, are selected. actionPerformed wraps the
 * pair in diff elements that share one DirDiffSettings carrying forward and backward migration
 * actions. It then opens the directory diff window on them.
 */
package com.intellij.persistence.database.diff;

import com.intellij.ide.diff.DirDiffSettings;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diff.DirDiffManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.view.DatabaseView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Compares the two schemas (or two tables) selected in the database view in the comparison
 * window, whose toolbar has the actions that turn the differences into a migration script for
 * either side.
 */
public class DbCompareAction extends AnAction implements DumbAware {
  public DbCompareAction() {
    super("Compare", "Compare the two selected schemas or tables", null);
  }

  @Override
  public void update(AnActionEvent e) {
    // The action is enabled and visible only when there is a project and getPair finds a matching
    // pair.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null && getPair(e) != null);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    List<DbElement> pair = getPair(e);
    // Checked again here, so with no project or no matching pair the action does nothing.
    if (project == null || pair == null) return;
    DirDiffSettings settings = new DirDiffSettings();
    // Both directions are added, so the window can produce a script for either side.
    settings.extraActions.add(new DbMigrationAction(DbMigrationAction.Direction.FORWARD));
    settings.extraActions.add(new DbMigrationAction(DbMigrationAction.Direction.BACKWARD));
    DbDiffElement source = createElement(pair.get(0));
    DbDiffElement target = createElement(pair.get(1));
    // Both sides share one settings object, which children made by these elements receive too.
    source.setSettings(settings);
    target.setSettings(settings);
    DirDiffManager.getInstance(project).showDiff(source, target, settings, null);
  }

  private static DbDiffElement createElement(DbElement element) {
    // getPair has ensured both elements are the same kind, so anything that is not a schema here
    // is a table.
    return element instanceof DbSchemaElement ? new DbSchemaDiffElement((DbSchemaElement)element)
                                              : new DbTableDiffElement((DbTableElement)element, true);
  }

  /**
   * The two selected elements, in the order of the selection, when both are schemas or both are
   * tables.
   */
  @Nullable
  private static List<DbElement> getPair(AnActionEvent e) {
    // The selection is copied into an ArrayList so it can be read by index.
    List<DbElement> selected = new ArrayList<DbElement>(DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class));
    if (selected.size() != 2) return null;
    boolean schemas = selected.get(0) instanceof DbSchemaElement && selected.get(1) instanceof DbSchemaElement;
    boolean tables = selected.get(0) instanceof DbTableElement && selected.get(1) instanceof DbTableElement;
    // A schema paired with a table, or any count other than two, gives null. For example,
    // selecting three tables disables the action.
    return schemas || tables ? selected : null;
  }
}
