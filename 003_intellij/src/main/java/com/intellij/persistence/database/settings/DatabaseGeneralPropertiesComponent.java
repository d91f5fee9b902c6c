/*
 * Builds the Swing settings form for database consoles and data views, with getters and setters
 * that a caller uses to copy values into and out of the form. The constructor first runs
 * $$$setupUI$$$, which creates every field and the grid of panels. It then puts a
 * toolbar-decorated list of parameter regex patterns into the placeholder panel that grid made.
 * Adding or editing a pattern goes through MyDialogWrapper, whose doValidate reports a blank or
 * non-compiling pattern as an error on its combo box. Another component can be placed in the panel
 * returned by getExportComponentPlaceholder.
 */
package com.intellij.persistence.database.settings;

import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.MultiLineLabelUI;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.EditorComboBoxRenderer;
import com.intellij.ui.StringComboboxEditor;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBList;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the form's components; every field except myParamPatternList is created in $$$setupUI$$$,
 * and getComponent returns the root panel to embed.
 */
public class DatabaseGeneralPropertiesComponent {
  private JTextField myResultPageSizeTextField;
  private JCheckBox myShowQueryResultsInCheckBox;
  private JCheckBox myShowErrorBalloonCheckbox;
  private JPanel myPanel;
  private JTextField myStatementsSeparatorTextField;
  private JCheckBox myParameterPatternCheckBox;
  private JCheckBox myParameterInSqlCheckBox;
  private JPanel myParamPatternPlaceholder;
  private JPanel myExportPlaceholder;
  /**
   * Created in the constructor after $$$setupUI$$$ with a CollectionListModel, which
   * getPatternListModel relies on when it casts.
   */
  private JBList myParamPatternList;

  public DatabaseGeneralPropertiesComponent() {
    // Must run first: it creates myParamPatternPlaceholder, which the last step of this
    // constructor fills and which would otherwise still be null.
    $$$setupUI$$$();
    myParamPatternList = new JBList(new CollectionListModel<String>());
    myParamPatternList.setVisibleRowCount(4);
    // Double-clicking a row opens the same edit dialog as the toolbar's edit button; returning
    // true marks the click as handled.
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(MouseEvent event) {
        editSelectedItem();
        return true;
      }
    }.installOn(myParamPatternList);
    ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myParamPatternList);
    // The add dialog starts empty and offers the current patterns as drop-down choices; on OK the
    // trimmed pattern is appended, then selected and scrolled into view.
    decorator.setAddAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton b) {
        final MyDialogWrapper dialog = new MyDialogWrapper("", getPatternListModel().getItems());
        if (dialog.showAndGet()) {
          final String pattern = dialog.getText();
          getPatternListModel().add(pattern);
          myParamPatternList.setSelectedValue(pattern, true);
        }
      }
    });
    decorator.setEditAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton b) {
        editSelectedItem();
      }
    });
    // createPanel wraps the list with its toolbar, and BorderLayout.CENTER makes that panel fill
    // the placeholder.
    myParamPatternPlaceholder.add(decorator.createPanel(), BorderLayout.CENTER);
  }

  private void editSelectedItem() {
    // Gets the selected index before the dialog opens. If nothing is selected, no dialog is shown.
    final int index = myParamPatternList.getSelectedIndex();
    if (index < 0) return;
    // The current value seeds the editable combo box, and every pattern, including this one, is
    // offered as a choice.
    final MyDialogWrapper dialog = new MyDialogWrapper((String)myParamPatternList.getSelectedValue(), getPatternListModel().getItems());
    if (dialog.showAndGet()) {
      // Writes back at the index saved before the dialog opened, so the selected row is replaced
      // rather than a new one appended; Cancel leaves the list untouched.
      getPatternListModel().setElementAt(dialog.getText(), index);
    }
  }

  private void createUIComponents() {
  }

  public void setResultPageSize(int size) {
    myResultPageSizeTextField.setText(String.valueOf(size));
  }

  public int getPageSize() {
    // Text that is not an integer, including an empty field, yields 0 instead of throwing: "abc"
    // gives 0, "250" gives 250.
    return StringUtil.parseInt(myResultPageSizeTextField.getText(), 0);
  }

  public boolean isOpenResultsInNewTab() {
    return myShowQueryResultsInCheckBox.isSelected();
  }

  public void setOpenResultsInNewTab(boolean value) {
    myShowQueryResultsInCheckBox.setSelected(value);
  }

  public boolean isShowErrorInEditor() {
    return myShowErrorBalloonCheckbox.isSelected();
  }

  public void setShowErrorInEditor(boolean showErrorInEditor) {
    myShowErrorBalloonCheckbox.setSelected(showErrorInEditor);
  }

  public void setStatementsSeparator(String s) {
    myStatementsSeparatorTextField.setText(s);
  }

  public void setParamPatterns(List<String> patterns) {
    // Replaces the whole list: old entries are removed before the new ones are added in order, so
    // calling it twice does not duplicate entries.
    getPatternListModel().removeAll();
    getPatternListModel().add(patterns);
  }

  private CollectionListModel<String> getPatternListModel() {
    // The cast holds because the constructor built the list with a CollectionListModel.
    return (CollectionListModel<String>)myParamPatternList.getModel();
  }

  @Nullable
  public String getStatementsSeparator() {
    return myStatementsSeparatorTextField.getText();
  }

  @NotNull
  public List<String> getParamPatterns() {
    // Items come back in list order and reflect any adds and edits made through the dialogs.
    return getPatternListModel().getItems();
  }

  public boolean isParamPatternEnabled() {
    return myParameterPatternCheckBox.isSelected();
  }

  public void setParamPatternEnabled(boolean enabled) {
    myParameterPatternCheckBox.setSelected(enabled);
  }

  public boolean isUseParameterPatternsInSql() {
    return myParameterInSqlCheckBox.isSelected();
  }

  public void setUseParamPatternsInSql(boolean use) {
    myParameterInSqlCheckBox.setSelected(use);
  }

  public JPanel getComponent() {
    return myPanel;
  }

  public JPanel getExportComponentPlaceholder() {
    // An empty BorderLayout panel in the last grid row, under the Data Extractors separator; the
    // caller adds its own component here.
    return myExportPlaceholder;
  }

  /**
   * Builds the form's component tree.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myPanel = new JPanel();
    // Outer grid of 10 rows by 2 columns: panel1 spans rows 0 to 5 of column 0, spacer2 in row 9
    // takes extra height and spacer3 in column 1 takes extra width, which keeps the form at the
    // top left.
    myPanel.setLayout(new GridLayoutManager(10, 2, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    // Inner grid of 11 rows by 3 columns, top to bottom: Data View separator, page size, new-tab
    // checkbox, Console separator, error checkbox, the two pattern checkboxes, pattern list,
    // statement separator, Data Extractors separator and export placeholder.
    panel1.setLayout(new GridLayoutManager(11, 3, new Insets(0, 0, 0, 0), -1, -1));
    myPanel.add(panel1, new GridConstraints(0, 0, 6, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        null, null, null));
    final JLabel label1 = new JLabel();
    // The text comes from the messages/DatabaseBundle resource bundle, and $$$loadLabelText$$$
    // turns its & marker into a mnemonic.
    $$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/DatabaseBundle").getString("jdbc.console.property.label.page.size"));
    panel1.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myResultPageSizeTextField = new JTextField();
    myResultPageSizeTextField.setColumns(6);
    myResultPageSizeTextField.setHorizontalAlignment(JTextField.RIGHT);
    panel1.add(myResultPageSizeTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myShowQueryResultsInCheckBox = new JCheckBox();
    $$$loadButtonText$$$(myShowQueryResultsInCheckBox, ResourceBundle.getBundle("messages/DatabaseBundle")
        .getString("jdbc.console.property.label.new.tab"));
    panel1.add(myShowQueryResultsInCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Plain-text statement separator (i.e ;\\n)");
    label2.setDisplayedMnemonic('S');
    // Index 21 puts the underline on the s that starts "separator".
    label2.setDisplayedMnemonicIndex(21);
    panel1.add(label2, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myStatementsSeparatorTextField = new JTextField();
    myStatementsSeparatorTextField.setColumns(6);
    panel1.add(myStatementsSeparatorTextField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final TitledSeparator titledSeparator1 = new TitledSeparator();
    titledSeparator1.setText("Console");
    panel1.add(titledSeparator1, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final TitledSeparator titledSeparator2 = new TitledSeparator();
    titledSeparator2.setText("Data View");
    panel1.add(titledSeparator2, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myExportPlaceholder = new JPanel();
    myExportPlaceholder.setLayout(new BorderLayout(0, 0));
    panel1.add(myExportPlaceholder, new GridConstraints(10, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        null, null, null));
    final TitledSeparator titledSeparator3 = new TitledSeparator();
    titledSeparator3.setText("Data Extractors");
    panel1.add(titledSeparator3, new GridConstraints(9, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final Spacer spacer1 = new Spacer();
    // This spacer in column 2 takes the row's spare width, so the page size field stays next to
    // its label.
    panel1.add(spacer1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
        null, null, null));
    myShowErrorBalloonCheckbox = new JCheckBox();
    $$$loadButtonText$$$(myShowErrorBalloonCheckbox, ResourceBundle.getBundle("messages/DatabaseBundle")
        .getString("jdbc.console.property.label.error.balloon"));
    panel1.add(myShowErrorBalloonCheckbox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myParameterInSqlCheckBox = new JCheckBox();
    myParameterInSqlCheckBox.setText("Use explicit parameter patterns in SQL");
    panel1.add(myParameterInSqlCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myParameterPatternCheckBox = new JCheckBox();
    myParameterPatternCheckBox.setText("Enable explicit parameter patterns (RegExp):");
    panel1.add(myParameterPatternCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    myParamPatternPlaceholder = new JPanel();
    myParamPatternPlaceholder.setLayout(new BorderLayout(0, 0));
    panel1.add(myParamPatternPlaceholder, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        null, null, null));
    final Spacer spacer2 = new Spacer();
    myPanel.add(spacer2, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
        GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final Spacer spacer3 = new Spacer();
    myPanel.add(spacer3, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
        null, null, null));
    // Linking each label to its field makes the label's mnemonic move focus to that field; this is
    // done last because both fields must already exist.
    label1.setLabelFor(myResultPageSizeTextField);
    label2.setLabelFor(myStatementsSeparatorTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same root panel as getComponent.
    return myPanel;
  }

  /**
   * Removes & markers from a bundle string and makes the first marked character the label's
   * mnemonic: "&Page size" becomes "Page size" with mnemonic P at index 0, while "A&&B" becomes
   * "A&B" with no mnemonic.
   */
  private void $$$loadLabelText$$$(javax.swing.JLabel result, String text) {
    StringBuffer result_ = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing & has nothing after it to mark, so it is dropped and the loop ends.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is measured in the output text, which no longer has the removed &
          // characters, so it points at the marked character as it is displayed.
          mnemonicIndex = result_.length();
        }
      }
      result_.append(text.charAt(i));
    }
    result.setText(result_.toString());
    if (haveMnemonic) {
      result.setDisplayedMnemonic(mnemonic);
      result.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Same parsing as $$$loadLabelText$$$, but for a button, where setMnemonic binds the key to the
   * button itself.
   */
  private void $$$loadButtonText$$$(javax.swing.AbstractButton result, String text) {
    StringBuffer result_ = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result_.length();
        }
      }
      result_.append(text.charAt(i));
    }
    result.setText(result_.toString());
    if (haveMnemonic) {
      result.setMnemonic(mnemonic);
      result.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Dialog for entering one parameter pattern in an editable combo box, highlighted as RegExp when
   * that language is registered and as plain text otherwise.
   */
  private static class MyDialogWrapper extends DialogWrapper {
    private final ComboBox myField;

    public MyDialogWrapper(String initialText, List<String> items) {
      // No project is passed in, so the default project is used both for the dialog and for the
      // combo's editor below.
      super(ProjectManager.getInstance().getDefaultProject(), false);
      setTitle("Parameter Pattern");
      final Project myProject = ProjectManager.getInstance().getDefaultProject();
      final Language regexpLang = Language.findLanguageByID("RegExp");
      myField = new ComboBox(300);
      // If no language with ID "RegExp" is registered, findLanguageByID returns null and the
      // editor falls back to the plain text file type.
      final LanguageFileType fileType = (regexpLang == null ? StdLanguages.TEXT : regexpLang).getAssociatedFileType();
      final StringComboboxEditor comboboxEditor = new StringComboboxEditor(myProject, fileType, myField);
      myField.setEditor(comboboxEditor);
      myField.setRenderer(new EditorComboBoxRenderer(comboboxEditor));
      myField.setEditable(true);
      // Because the combo is editable, the initial text shows in its editor even though it is not
      // one of the added items.
      myField.setSelectedItem(initialText);
      for (String item : items) {
        myField.addItem(item);
      }
      // init builds the dialog's panels, including the call to createNorthPanel, so it has to run
      // last, after myField is set up.
      init();
    }

    @Override
    @Nullable
    protected String getDimensionServiceKey() {
      // Using the class name as the key lets the dialog's size and position be remembered between
      // openings.
      return getClass().getName();
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
      return myField;
    }

    @Override
    @Nullable
    protected JComponent createNorthPanel() {
      // The question icon is placed on the west side, top-aligned by its own container, and the
      // label sits above the combo box in the center.
      JPanel fullPanel = new JPanel(new BorderLayout(15, 0));
      final JLabel iconLabel = new JLabel(Messages.getQuestionIcon());
      Container iconContainer = new Container();
      iconContainer.setLayout(new BorderLayout());
      iconContainer.add(iconLabel, BorderLayout.NORTH);
      fullPanel.add(iconContainer, BorderLayout.WEST);

      JLabel textLabel = new JLabel("Regular expression:");
      textLabel.setUI(new MultiLineLabelUI());
      textLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

      final JPanel labelPanel = new JPanel(new BorderLayout());
      JPanel fieldPanel = new JPanel(new BorderLayout());
      labelPanel.add(textLabel, BorderLayout.NORTH);
      labelPanel.add(myField, BorderLayout.SOUTH);
      fieldPanel.add(labelPanel, BorderLayout.NORTH);

      fullPanel.add(fieldPanel, BorderLayout.CENTER);
      return fullPanel;
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
      // Returning null leaves the center empty, because all of the content is in the north panel.
      return null;
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
      // Validates the trimmed text, the same value getText hands to the list, so "  " fails as
      // empty and "a+ " is checked as "a+".
      String pattern = getText();
      if (StringUtil.isEmptyOrSpaces(pattern)) {
        return new ValidationInfo("Pattern cannot be empty", myField);
      }
      try {
        Pattern.compile(pattern);
      }
      catch (PatternSyntaxException e) {
        // The syntax exception's message, which describes the problem and where it occurs, is
        // shown next to the combo box.
        return new ValidationInfo(e.getMessage(), myField);
      }
      return null;
    }

    public String getText() {
      // Reads the editor's current text rather than the selected item, so text that was typed but
      // not committed is used, with leading and trailing spaces removed.
      return ((String)myField.getEditor().getItem()).trim();
    }
  }
}
