package com.intellij.persistence.database.view.ui;

import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.FocusChangeListener;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.ui.EditorTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Consumer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DatabaseColumnPanel {
  private JTextField myNameField;
  private JLabel myNameLabel;
  private JLabel myTypeLabel;
  private JPanel myMainPanel;
  private EditorTextField myTypeEditor;
  private JCheckBox myNullableCheckBox;
  private JLabel myDefaultLabel;
  private JCheckBox myUniqueCheckBox;
  private JCheckBox myPrimaryKeyCheckBox;
  private EditorTextField myDefaultField;

  private final Project myProject;
  private final DatabaseDialect myDialect;
  private final DbDataSourceElement myDataSource;

  public DatabaseColumnPanel(final Project project, final DatabaseDialect dialect, DbDataSourceElement dataSource) {
    myProject = project;
    myDialect = dialect;
    myDataSource = dataSource;
    $$$setupUI$$$();
    setupControls();
  }

  private void setupControls() {
    final DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(myDataSource);
    myNameField.setText(builder.identifier("column_name").getStatement());
    myTypeEditor.setText(builder.clear().type("int").getStatement());

    myNameField.addFocusListener(new FocusAdapter() {
      public void focusGained(final FocusEvent e) {
        myNameField.selectAll();
      }

      public void focusLost(final FocusEvent e) {
        myNameField.select(0, 0);
      }
    });

    myNameLabel.setLabelFor(myNameField);
    myTypeLabel.setLabelFor(myTypeEditor);
    myDefaultLabel.setLabelFor(myDefaultField);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  private void createUIComponents() {
    final FocusChangeListener focusListener = new FocusChangeListener() {
      public void focusGained(final Editor editor) {
        editor.getSelectionModel().setSelection(0, editor.getDocument().getTextLength());
      }

      public void focusLost(final Editor editor) {
      }
    };
    Consumer<Editor> editorProcessor = new Consumer<Editor>() {
      public void consume(final Editor editor) {
        ((EditorEx)editor).addFocusListener(focusListener);
      }
    };

    PsiFile typeFile;
    PsiFile defaultFile;

    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    if (sqlHelper != null) {
      Language language = DbSqlUtil.getSqlDialect(myDialect);
      typeFile = sqlHelper.createTypeElementFragment(myProject, language, myDataSource, "");
      defaultFile = sqlHelper.createExpressionFragment(myProject, language, myDataSource, "");
    }
    else {
      // no SQL support available: fall back to plain text editors
      typeFile = PsiFileFactory.getInstance(myProject).createFileFromText("a.txt", StdLanguages.TEXT, "");
      defaultFile = PsiFileFactory.getInstance(myProject).createFileFromText("a.txt", StdLanguages.TEXT, "");
    }
    myTypeEditor = DatabaseDialogsHelper.createLanguageEditorField(typeFile, editorProcessor);
    myDefaultField = DatabaseDialogsHelper.createLanguageEditorField(defaultFile, editorProcessor);

    myTypeEditor.setOneLineMode(true);
    myDefaultField.setOneLineMode(true);
  }

  public String getColumnName() {
    return myNameField.getText();
  }

  public String getColumnType() {
    return myTypeEditor.getText();
  }

  public String getColumnDefault() {
    return myDefaultField.getText();
  }

  public JCheckBox getUniqueCheckBox() {
    return myUniqueCheckBox;
  }

  public JCheckBox getNullableCheckBox() {
    return myNullableCheckBox;
  }

  public JCheckBox getPrimaryKeyCheckBox() {
    return myPrimaryKeyCheckBox;
  }

  public EditorTextField getDefaultField() {
    return myDefaultField;
  }

  public EditorTextField getTypeEditor() {
    return myTypeEditor;
  }

  public JTextField getNameField() {
    return myNameField;
  }

  /**
   * The panel that holds the form. Its preferred size is kept as the one of the whole form, so it
   * stays right while a row editor shows the rows.
   */
  public JComponent getRootComponent() {
    if (!myMainPanel.isPreferredSizeSet()) {
      myMainPanel.setPreferredSize(myMainPanel.getPreferredSize());
    }
    return myMainPanel;
  }

  /**
   * The form as rows of a label and its field: name, type, default, then the check boxes under an
   * empty label.
   */
  public int getRowCount() {
    return 4;
  }

  public JComponent getLabelAt(int row) {
    switch (row) {
      case 0: return myNameLabel;
      case 1: return myTypeLabel;
      case 2: return myDefaultLabel;
      default: return new JLabel();
    }
  }

  public JComponent getFieldAt(int row) {
    switch (row) {
      case 0: return myNameField;
      case 1: return myTypeEditor;
      case 2: return myDefaultField;
      default: return (JComponent)myPrimaryKeyCheckBox.getParent();
    }
  }

  public void addListener(DatabaseDialogsHelper.DocAdapter docAdapter) {
    myTypeEditor.addDocumentListener(docAdapter);
    myDefaultField.addDocumentListener(docAdapter);
    myNameField.getDocument().addDocumentListener(docAdapter);
    myNullableCheckBox.addItemListener(docAdapter);
    myUniqueCheckBox.addItemListener(docAdapter);
    myPrimaryKeyCheckBox.addItemListener(docAdapter);
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
createUIComponents();
        final JPanel mainPanel;
        mainPanel = new JPanel();
        myMainPanel = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(4, 8, 4, 8), -1, -1, false, false));
        final JTextField nameField;
        nameField = new JTextField();
        myNameField = nameField;
        nameField.setText("");
        nameField.setEnabled(true);
        nameField.setColumns(20);
        mainPanel.add(nameField, new GridConstraints(0, 1, 1, 1, 8, 1, 7, 0, null, null, null));
        final JPanel checkBoxPanel;
        checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(checkBoxPanel, new GridConstraints(1, 2, 1, 2, 0, 3, 3, 0, null, null, null));
        final JCheckBox nullableCheckBox;
        nullableCheckBox = new JCheckBox();
        myNullableCheckBox = nullableCheckBox;
        nullableCheckBox.setSelected(false);
        nullableCheckBox.setText("Nullable");
        nullableCheckBox.setMnemonic('N');
        nullableCheckBox.setDisplayedMnemonicIndex(0);
        checkBoxPanel.add(nullableCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        final JCheckBox uniqueCheckBox;
        uniqueCheckBox = new JCheckBox();
        myUniqueCheckBox = uniqueCheckBox;
        uniqueCheckBox.setText("Unique");
        uniqueCheckBox.setMnemonic('U');
        uniqueCheckBox.setDisplayedMnemonicIndex(0);
        checkBoxPanel.add(uniqueCheckBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
        final JCheckBox primaryKeyCheckBox;
        primaryKeyCheckBox = new JCheckBox();
        myPrimaryKeyCheckBox = primaryKeyCheckBox;
        primaryKeyCheckBox.setText("Primary key");
        primaryKeyCheckBox.setMnemonic('P');
        primaryKeyCheckBox.setDisplayedMnemonicIndex(0);
        checkBoxPanel.add(primaryKeyCheckBox, new GridConstraints(0, 3, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer checkBoxSpacer;
        checkBoxSpacer = new Spacer();
        checkBoxPanel.add(checkBoxSpacer, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final JLabel defaultLabel;
        defaultLabel = new JLabel();
        myDefaultLabel = defaultLabel;
        defaultLabel.setText("Default:");
        defaultLabel.setDisplayedMnemonic('F');
        defaultLabel.setDisplayedMnemonicIndex(2);
        mainPanel.add(defaultLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel typeLabel;
        typeLabel = new JLabel();
        myTypeLabel = typeLabel;
        typeLabel.setText("Type:");
        typeLabel.setDisplayedMnemonic('Y');
        typeLabel.setDisplayedMnemonicIndex(1);
        mainPanel.add(typeLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, new Dimension(77, 14), null));
        final EditorTextField typeEditor;
        typeEditor = myTypeEditor;
        typeEditor.setText("");
        mainPanel.add(typeEditor, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, null, null));
        final JLabel nameLabel;
        nameLabel = new JLabel();
        myNameLabel = nameLabel;
        nameLabel.setText("Name:");
        nameLabel.setDisplayedMnemonic('A');
        nameLabel.setDisplayedMnemonicIndex(1);
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer bottomSpacer;
        bottomSpacer = new Spacer();
        mainPanel.add(bottomSpacer, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final EditorTextField defaultField;
        defaultField = myDefaultField;
        defaultField.setText("");
        mainPanel.add(defaultField, new GridConstraints(1, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        nameLabel.setLabelFor(nameField);
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() { return myMainPanel; }
}
