/*
 * A form bound to one mutable extractor entry: reset loads the entry and enables only the controls
 * its kind uses, and listeners on every text field and check box copy the whole form back through
 * updateState. The myResetting flag stops that write-back while reset fills the controls. An entry
 * that is neither kind keeps only its name editable.
 */
package com.intellij.persistence.database.settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nullable;

/**
 * Edits one extractor entry of the settings: its name, for a standard extractor the column-name and
 * row-number flags, and for a custom-separated one the separators, quotes, line prefix and suffix
 * (as the escaped text the settings keep, e.g. \t for a tab). Every edit goes straight into the
 * entry given to reset.
 */
public class ExtractorSettingsComponent {
  /**
   * The entry being edited, written to in place; null means nothing is shown and edits are
   * dropped.
   */
  protected DatabaseSettings.BaseState myState;

  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private final JTextField myNameField = new JTextField(20);
  private final JCheckBox myColumnNamesCheckBox = new JCheckBox("Add column header");
  private final JCheckBox myRowNumbersCheckBox = new JCheckBox("Add row numbers");
  private final JTextField myValueSeparatorField = new JTextField(6);
  private final JTextField myLineSeparatorField = new JTextField(6);
  private final JTextField myOpeningQuoteField = new JTextField(6);
  private final JTextField myClosingQuoteField = new JTextField(6);
  private final JTextField myLinePrefixField = new JTextField(6);
  private final JTextField myLineSuffixField = new JTextField(6);
  private final JCheckBox myAlwaysQuoteCheckBox = new JCheckBox("Quote all values");
  /**
   * Groups that reset enables or disables together by entry kind; the name field is in neither and
   * is enabled for any non-null entry.
   */
  private final JComponent[] myStdComponents = {myColumnNamesCheckBox, myRowNumbersCheckBox};
  private final JComponent[] myXsvComponents = {myValueSeparatorField, myLineSeparatorField, myOpeningQuoteField,
    myClosingQuoteField, myLinePrefixField, myLineSuffixField, myAlwaysQuoteCheckBox};
  /**
   * True only while reset runs; fieldChanged checks it.
   */
  private boolean myResetting;

  public ExtractorSettingsComponent() {
    myPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    int row = 0;
    addRow(row++, "Name:", myNameField);
    addRow(row++, null, myColumnNamesCheckBox);
    addRow(row++, null, myRowNumbersCheckBox);
    addRow(row++, "Value separator:", myValueSeparatorField);
    addRow(row++, "Line separator:", myLineSeparatorField);
    addRow(row++, "Opening quote:", myOpeningQuoteField);
    addRow(row++, "Closing quote:", myClosingQuoteField);
    addRow(row++, "Line prefix:", myLinePrefixField);
    addRow(row++, "Line suffix:", myLineSuffixField);
    addRow(row++, null, myAlwaysQuoteCheckBox);
    // An empty filler one row below the last, spanning both columns with weights 1 and 1, takes
    // all spare space so the rows stay packed at the top left.
    myPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    DocumentListener documentListener = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        fieldChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        fieldChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        fieldChanged();
      }
    };
    // The name field is included, so a rename reaches the entry as it is typed; every insert,
    // removal or attribute change writes the whole form.
    for (JTextField field : new JTextField[]{myNameField, myValueSeparatorField, myLineSeparatorField, myOpeningQuoteField,
      myClosingQuoteField, myLinePrefixField, myLineSuffixField}) {
      field.getDocument().addDocumentListener(documentListener);
    }
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fieldChanged();
      }
    };
    // Check boxes use action events, which clicks fire but setSelected in reset does not.
    for (JCheckBox checkBox : new JCheckBox[]{myColumnNamesCheckBox, myRowNumbersCheckBox, myAlwaysQuoteCheckBox}) {
      checkBox.addActionListener(actionListener);
    }
    // Starts as the empty, disabled form.
    reset(null);
  }

  /**
   * With a label, it sits in column 0 and the component in column 1; without one, the component
   * spans both columns from column 0. Only the component gets horizontal weight.
   */
  private void addRow(int row, @Nullable String label, JComponent component) {
    Insets insets = new Insets(2, 0, 2, 5);
    if (label != null) {
      JLabel jLabel = new JLabel(label);
      jLabel.setLabelFor(component);
      myPanel.add(jLabel, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    }
    myPanel.add(component, new GridBagConstraints(label == null ? 0 : 1, row, label == null ? 2 : 1, 1, 1, 0, GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE, insets, 0, 0));
  }

  public JComponent getComponent() {
    return myPanel;
  }

  /**
   * Shows the entry, or an empty disabled form for null.
   */
  public void reset(@Nullable DatabaseSettings.BaseState state) {
    myState = state;
    // Each setText fires document events; without the flag each would call updateState and copy a
    // half-filled form into the new entry, e.g. the previous entry's separators next to the new
    // name.
    myResetting = true;
    try {
      // An entry of the other kind gives null here, which clears that group's values and disables
      // it below.
      DatabaseSettings.StdState std = state instanceof DatabaseSettings.StdState ? (DatabaseSettings.StdState)state : null;
      DatabaseSettings.XsvState xsv = state instanceof DatabaseSettings.XsvState ? (DatabaseSettings.XsvState)state : null;
      myNameField.setText(state == null ? "" : state.name);
      myNameField.setEnabled(state != null);
      myColumnNamesCheckBox.setSelected(std != null && std.columnNames);
      myRowNumbersCheckBox.setSelected(std != null && std.rowNumber);
      myValueSeparatorField.setText(xsv == null ? "" : xsv.valueSeparator);
      myLineSeparatorField.setText(xsv == null ? "" : xsv.lineSeparator);
      myOpeningQuoteField.setText(xsv == null ? "" : xsv.openingQuote);
      myClosingQuoteField.setText(xsv == null ? "" : xsv.closingQuote);
      myLinePrefixField.setText(xsv == null ? "" : xsv.linePrefix);
      myLineSuffixField.setText(xsv == null ? "" : xsv.lineSuffix);
      myAlwaysQuoteCheckBox.setSelected(xsv != null && xsv.alwaysQuote);
      for (JComponent component : myStdComponents) component.setEnabled(std != null);
      for (JComponent component : myXsvComponents) component.setEnabled(xsv != null);
    }
    finally {
      // In finally so an exception while filling cannot leave the flag set, which would silently
      // stop every later edit from being saved.
      myResetting = false;
    }
  }

  private void fieldChanged() {
    if (!myResetting) {
      updateState();
    }
  }

  /**
   * Writes the form into the entry shown.
   */
  protected void updateState() {
    // No entry shown: changes to the disabled form go nowhere.
    if (myState == null) return;
    myState.name = myNameField.getText();
    if (myState instanceof DatabaseSettings.StdState) {
      DatabaseSettings.StdState std = (DatabaseSettings.StdState)myState;
      std.columnNames = myColumnNamesCheckBox.isSelected();
      std.rowNumber = myRowNumbersCheckBox.isSelected();
    }
    // A separate if rather than else-if, so an entry passing both checks gets both groups written.
    if (myState instanceof DatabaseSettings.XsvState) {
      DatabaseSettings.XsvState xsv = (DatabaseSettings.XsvState)myState;
      // Stored exactly as typed, in the escaped form; no unescaping happens here.
      xsv.valueSeparator = myValueSeparatorField.getText();
      xsv.lineSeparator = myLineSeparatorField.getText();
      xsv.openingQuote = myOpeningQuoteField.getText();
      xsv.closingQuote = myClosingQuoteField.getText();
      xsv.linePrefix = myLinePrefixField.getText();
      xsv.lineSuffix = myLineSuffixField.getText();
      xsv.alwaysQuote = myAlwaysQuoteCheckBox.isSelected();
    }
  }
}
