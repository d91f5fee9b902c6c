/*
 * Builds a form for entering one table column: a name text field, editor fields for the type and
 * the default value, and nullable, unique and primary-key check boxes. The constructor runs
 * $$$setupUI$$$, which first calls createUIComponents to create the two editor fields and then
 * lays out the rest. After that, setupControls fills in a starting name and type, wires focus
 * selection and links labels to fields. Callers read the entered values through the getters and
 * use addListener to hear about any edit.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.FocusChangeListener;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DbImplUtil;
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

  public DatabaseColumnPanel(Project project, DatabaseDialect dialect, DbDataSourceElement dataSource) {
    myProject = project;
    myDialect = dialect;
    myDataSource = dataSource;
    // The layout must be built before setupControls, because setupControls uses fields that only
    // $$$setupUI$$$ and createUIComponents assign; swapping the two calls would fail with a
    // NullPointerException.
    $$$setupUI$$$();
    setupControls();
  }

  private void setupControls() {
    // The builder formats the starting identifier and type for the given data source; clear() is
    // called before the type so the type text starts from an empty builder rather than following
    // the identifier.
    DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(myDataSource);
    myNameField.setText(builder.identifier("column_name").getStatement());
    myTypeEditor.setText(builder.clear().type("int").getStatement());
    // Selecting all text on focus lets typing replace the placeholder name at once; select(0, 0)
    // drops the selection again when focus leaves.
    myNameField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        myNameField.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
        myNameField.select(0, 0);
      }
    });
    // With setLabelFor, pressing a label's mnemonic moves focus to its field, including the two
    // editor fields that have no mnemonic of their own.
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

  /**
   * Runs before anything else in $$$setupUI$$$, so it may use only the fields assigned in the
   * constructor (project, dialect, data source). Each editor gets a focus listener that selects
   * its whole document when focused, which matches the behaviour of the name field. The cast in
   * listenerProvider requires the created editors to be EditorEx instances.
   */
  private void createUIComponents() {
    final FocusChangeListener focusChangeListener = new FocusChangeListener() {
      public void focusGained(Editor editor) {
        editor.getSelectionModel().setSelection(0, editor.getDocument().getTextLength());
      }
      public void focusLost(Editor editor) {
      }
    };
    Consumer<Editor> listenerProvider = new Consumer<Editor>() {
      @Override
      public void consume(Editor editor) {
        ((EditorEx)editor).addFocusListener(focusChangeListener);
      }
    };
    PsiFile typeEditorPsi;
    PsiFile valueEditorPsi;
    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    // Without an SQL helper, both fields fall back to plain-text files and get no SQL language
    // support. Each field still gets its own file, so the two editors never share one document.
    if (sqlHelper != null) {
      Language language = DbImplUtil.getSqlDialect(myDialect);
      typeEditorPsi = sqlHelper.createTypeElementFragment(myProject, language, myDataSource, "");
      valueEditorPsi = sqlHelper.createExpressionFragment(myProject, language, myDataSource, "");
    } else {
      typeEditorPsi = PsiFileFactory.getInstance(myProject).createFileFromText("a.txt", StdLanguages.TEXT, "");
      valueEditorPsi = PsiFileFactory.getInstance(myProject).createFileFromText("a.txt", StdLanguages.TEXT, "");
    }
    myTypeEditor = DatabaseDialogsHelper.createLanguageEditorField(typeEditorPsi, listenerProvider);
    myDefaultField = DatabaseDialogsHelper.createLanguageEditorField(valueEditorPsi, listenerProvider);
    // One-line mode keeps the type and default fields to a single line, like the name text field.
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
   * The same adapter serves as a document listener on the three text fields and as an item
   * listener on the three check boxes, so any text edit or toggle reaches it.
   */
  public void addListener(DatabaseDialogsHelper.DocAdapter listener) {
    myTypeEditor.addDocumentListener(listener);
    myDefaultField.addDocumentListener(listener);
    myNameField.getDocument().addDocumentListener(listener);

    myNullableCheckBox.addItemListener(listener);
    myUniqueCheckBox.addItemListener(listener);
    myPrimaryKeyCheckBox.addItemListener(listener);
  }

  // Builds the form layout; the editor fields come from createUIComponents()
  private void $$$setupUI$$$() {
    createUIComponents();
    myMainPanel = new JPanel();
    // Grid of 3 rows by 4 columns. Row 0 holds the name label and field, then the type label and
    // editor. Row 1 holds the default label and field, then the check-box panel spanning columns
    // 2–3. Row 2 holds only a vertical spacer.
    myMainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(4, 8, 4, 8), -1, -1, false, false));
    myNameField = new JTextField();
    myNameField.setEnabled(true);
    myNameField.setText("");
    myNameField.setColumns(20);
    myMainPanel.add(myNameField, new GridConstraints(0, 1, 1, 1, 8, 1, 7, 0, null, null, null));
    Container checkBoxPanel = new JPanel();
    checkBoxPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(checkBoxPanel, new GridConstraints(1, 2, 1, 2, 0, 3, 3, 0, null, null, null));
    myNullableCheckBox = new JCheckBox();
    myNullableCheckBox.setSelected(false);
    myNullableCheckBox.setText("Nullable");
    myNullableCheckBox.setMnemonic('N');
    myNullableCheckBox.setDisplayedMnemonicIndex(0);
    checkBoxPanel.add(myNullableCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    myUniqueCheckBox = new JCheckBox();
    myUniqueCheckBox.setText("Unique");
    myUniqueCheckBox.setMnemonic('U');
    myUniqueCheckBox.setDisplayedMnemonicIndex(0);
    checkBoxPanel.add(myUniqueCheckBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    myPrimaryKeyCheckBox = new JCheckBox();
    myPrimaryKeyCheckBox.setText("Primary key");
    myPrimaryKeyCheckBox.setMnemonic('P');
    myPrimaryKeyCheckBox.setDisplayedMnemonicIndex(0);
    checkBoxPanel.add(myPrimaryKeyCheckBox, new GridConstraints(0, 3, 1, 1, 8, 0, 3, 0, null, null, null));
    // The spacer in column 0 of the check-box row pushes the three boxes to the right.
    checkBoxPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    myDefaultLabel = new JLabel();
    myDefaultLabel.setText("Default:");
    // Index 2 of "Default:" is its 'f', which is the letter underlined for mnemonic 'F'. In the
    // same way, index 1 of "Type:" is 'y' and index 1 of "Name:" is 'a'.
    myDefaultLabel.setDisplayedMnemonic('F');
    myDefaultLabel.setDisplayedMnemonicIndex(2);
    myMainPanel.add(myDefaultLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myTypeLabel = new JLabel();
    myTypeLabel.setText("Type:");
    myTypeLabel.setDisplayedMnemonic('Y');
    myTypeLabel.setDisplayedMnemonicIndex(1);
    myMainPanel.add(myTypeLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, new Dimension(77, 14), null));
    // Emptied here; setupControls replaces this with the starting type after layout.
    myTypeEditor.setText("");
    myMainPanel.add(myTypeEditor, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, null, null));
    myNameLabel = new JLabel();
    myNameLabel.setText("Name:");
    myNameLabel.setDisplayedMnemonic('A');
    myNameLabel.setDisplayedMnemonicIndex(1);
    myMainPanel.add(myNameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myMainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    myDefaultField.setText("");
    myMainPanel.add(myDefaultField, new GridConstraints(1, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    myNameLabel.setLabelFor(myNameField);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
