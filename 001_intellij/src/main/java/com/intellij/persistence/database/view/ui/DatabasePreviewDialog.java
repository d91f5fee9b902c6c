package com.intellij.persistence.database.view.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks whether to run a statement: shows a question above the SQL preview. OK is enabled only
 * while the preview holds something besides "--" comment lines, so a statement that could not be
 * generated (given as a comment that tells why) can't be run.
 */
public class DatabasePreviewDialog extends DialogWrapper {
  private final String myMessage;
  private final SqlPreviewPanel myPreviewPanel;

  public DatabasePreviewDialog(Project project, String title, String message, DatabaseDialect dialect, String statement) {
    super(project, true);
    myMessage = message;
    setTitle(title);
    myPreviewPanel = new SqlPreviewPanel(project, dialect, statement, getDimensionServiceKey());
    init();
    setOKActionEnabled(hasStatement(statement));
  }

  protected String getDimensionServiceKey() {
    return getClass().getName();
  }

  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout(0, 5));
    JLabel label = new JLabel(myMessage);
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    panel.add(label, BorderLayout.NORTH);
    panel.add(myPreviewPanel, BorderLayout.CENTER);
    return panel;
  }

  public JComponent getPreferredFocusedComponent() {
    return getButton(getOKAction());
  }

  /**
   * The statement as the preview holds it when the dialog is closed.
   */
  public String getStatement() {
    return myPreviewPanel.getQuery();
  }

  /**
   * Whether the text holds a line that is neither empty nor a "--" comment.
   */
  static boolean hasStatement(String statement) {
    for (String line : StringUtil.notNullize(statement).split("\n")) {
      String s = line.trim();
      if (!s.isEmpty() && !s.equals(";") && !s.startsWith("--")) return true;
    }
    return false;
  }
}
