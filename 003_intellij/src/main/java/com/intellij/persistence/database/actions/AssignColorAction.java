/*
 * A database view action that opens a color dialog for the DbElements selected in the view's tree.
 * update shows and enables it only when at least one DbElement is selected. Once the dialog is
 * confirmed, the tab presentation of every open file is refreshed. For console files, the header
 * of each text editor is also recolored, so the new colors show without reopening any editor.
 */
package com.intellij.persistence.database.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.console.JdbcConsole;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.database.view.ui.AssignColorDialog;

import java.util.ArrayList;
import java.util.Set;

public class AssignColorAction extends AnAction implements DumbAware {
  public AssignColorAction() {
    super("Color Settings...");
  }

  public void update(AnActionEvent e) {
    DatabaseView tool = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
    // The selection is filtered to DbElement, so selecting only other node types disables and
    // hides the action.
    boolean selected = tool != null && !tool.getTreeBuilder().getSelectedElements(DbElement.class).isEmpty();
    e.getPresentation().setEnabledAndVisible(selected);
  }

  public void actionPerformed(AnActionEvent e) {
    DatabaseView tool = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
    if (tool == null) return;

    Set<DbElement> dbElements = tool.getTreeBuilder().getSelectedElements(DbElement.class);

    Project project = tool.getProject();
    // The dialog receives a list copy of the selected set, in the set's iteration order.
    AssignColorDialog dialog = new AssignColorDialog(project, new ArrayList<DbElement>(dbElements));
    // showAndGet is true only when the dialog is confirmed; cancelling leaves every editor
    // untouched.
    if (dialog.showAndGet()) {
      FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
      for (VirtualFile file : fileEditorManager.getOpenFiles()) {
        // Every open file is refreshed, not only files tied to the chosen elements.
        fileEditorManager.updateFilePresentation(file);
        if (file instanceof DatabaseElementVirtualFileImpl.Console) {
          FileEditor[] editors = fileEditorManager.getEditors(file);
          for (FileEditor editor : editors) {
            if (editor instanceof TextEditor) {
              // The cast to EditorEx gives access to the permanent header component, where the
              // console shows its color.
              EditorEx textEditor = (EditorEx)((TextEditor)editor).getEditor();
              JdbcConsole.updateConsoleHeaderColor(project, file, textEditor.getPermanentHeaderComponent());
            }
          }
        }
      }
    }
  }
}
