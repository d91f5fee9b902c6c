package com.intellij.persistence.database.view.ui;

import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.dialects.DatabaseDialect;

/**
 * Asks whether to run the statements that drop the selected database objects.
 */
public class DeleteDialog extends DatabasePreviewDialog {
  public DeleteDialog(Project project, DatabaseDialect dialect, String query) {
    super(project, "Delete", "Drop the selected objects with the following statements?", dialect, query);
    setOKButtonText("Delete");
  }
}
