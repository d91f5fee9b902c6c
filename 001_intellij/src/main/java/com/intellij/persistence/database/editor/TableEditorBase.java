package com.intellij.persistence.database.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.persistence.run.ui.TableResultPanel;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The base of the editors that show a result grid in an editor tab ("Data"): the table editor, the
 * CSV editor and the wrapper a result tab hands to editor actions.
 */
public abstract class TableEditorBase extends UserDataHolderBase implements FileEditor, Disposable {
  private final Project myProject;

  protected TableEditorBase(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public abstract TableResultPanel getResultPanel();

  @NotNull
  public JComponent getComponent() {
    return getResultPanel();
  }

  public JComponent getPreferredFocusedComponent() {
    return getResultPanel().getTable();
  }

  @NotNull
  public String getName() {
    return "Data";
  }

  public boolean isModified() {
    return false;
  }

  public boolean isValid() {
    return true;
  }

  public void selectNotify() {
  }

  public void deselectNotify() {
  }

  public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }

  public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }

  public void dispose() {
  }
}
