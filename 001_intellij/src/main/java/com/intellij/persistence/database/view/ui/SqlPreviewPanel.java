package com.intellij.persistence.database.view.ui;

import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.TitledSeparator;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The SQL a dialog is about to run, highlighted in the dialect of its data source. The text can be
 * edited before it is run: getQuery gives what the editor holds.
 */
public class SqlPreviewPanel extends JPanel {
  private final EditorTextField myEditor;

  /**
   * @param dimensionServiceKey the key of the dialog that shows the panel; the panel is named after
   *                            it
   */
  public SqlPreviewPanel(Project project, DatabaseDialect dialect, String query, String dimensionServiceKey) {
    super(new BorderLayout());
    setName(dimensionServiceKey + ".preview");
    myEditor = DatabaseDialogsHelper.createPreviewEditorField(project, dialect, query);
    myEditor.setPreferredSize(new Dimension(500, 120));
    add(new TitledSeparator("SQL Preview"), BorderLayout.NORTH);
    add(myEditor, BorderLayout.CENTER);
  }

  /**
   * Replaces the text with the newly generated query.
   */
  public void updatePreview(String query) {
    myEditor.setText(query);
  }

  public String getQuery() {
    return myEditor.getText();
  }
}
