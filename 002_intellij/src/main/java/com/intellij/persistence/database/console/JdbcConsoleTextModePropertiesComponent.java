/*
 * Builds a panel that displays the text-mode console settings without letting them be changed. The
 * settings are read once, in the constructor, and copied into the widgets, so the panel does not
 * follow later edits to the settings. getComponent hands the same panel to the dialog on every
 * call.
 */
package com.intellij.persistence.database.console;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.settings.DatabaseSettings;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The text-mode tab of the console properties dialog: the statement separator and the parameter
 * patterns of plain-text consoles, shown read-only as the database settings hold them (they are
 * edited on the Database settings page).
 */
public class JdbcConsoleTextModePropertiesComponent {
  /**
   * A vertical gap of 5 separates the fields at the top from the pattern list below them.
   */
  private final JPanel myPanel = new JPanel(new BorderLayout(0, 5));

  public JdbcConsoleTextModePropertiesComponent(JdbcConsolePropertiesDialog dialog) {
    // This is the only read of the settings; a change made while the dialog is open is not shown
    // until a new component is built.
    DatabaseSettings.TextMode textMode = DatabaseSettings.getSettings().getTextMode();
    JPanel top = new JPanel(new GridLayout(0, 1));
    JPanel separatorPanel = new JPanel(new BorderLayout(5, 0));
    separatorPanel.add(new JLabel("Statement separator:"), BorderLayout.WEST);
    // A text field that is not editable still lets the user select and copy the separator; 10 is
    // its width in columns.
    JTextField separator = new JTextField(textMode.separator, 10);
    separator.setEditable(false);
    separatorPanel.add(separator, BorderLayout.CENTER);
    top.add(separatorPanel);
    JCheckBox patternEnabled = new JCheckBox("Parameter patterns enabled", textMode.patternEnabled);
    // Check boxes have no read-only mode, so they are disabled; they still show the stored value.
    patternEnabled.setEnabled(false);
    top.add(patternEnabled);
    JCheckBox patternsInSql = new JCheckBox("Use parameter patterns in SQL", textMode.useParameterPatternsInSql);
    patternsInSql.setEnabled(false);
    top.add(patternsInSql);
    myPanel.add(top, BorderLayout.NORTH);
    // Joining with newlines puts one pattern per line; the area starts at 6 rows by 30 columns and
    // scrolls when the list is longer.
    JTextArea patterns = new JTextArea(StringUtil.join(textMode.parameterPatterns, "\n"), 6, 30);
    patterns.setEditable(false);
    myPanel.add(new JScrollPane(patterns), BorderLayout.CENTER);
    myPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  }

  /**
   * The panel is built once, so every call returns the same instance.
   */
  public JComponent getComponent() {
    return myPanel;
  }
}
