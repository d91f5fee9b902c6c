package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseForeignKey;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.ui.EditorTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddForeignKeyDialog extends DialogWrapper {
  @NotNull
  private final Project myProject;
  @NotNull
  private final DatabaseDialect myDialect;
  @NotNull
  private final DbTableElement myTable;
  @Nullable
  private DbTableElement myRefTable;
  @NotNull
  private final Set<DbColumnElement> myColumns;
  @NotNull
  private SqlPreviewPanel myPreviewPanel;
  private EditorTextField myEditorTextField;
  private JLabel myReferenceTableLabel;
  private JPanel myPreviewContainer;
  private JPanel myMainPanel;

  public AddForeignKeyDialog(@NotNull DbTableElement table, @NotNull Set<DbColumnElement> columns) {
    super(table.getProject());

    myProject = table.getProject();
    myDialect = DbImplUtil.getDatabaseDialect(table);
    myTable = table;
    myColumns = columns;

    $$$setupUI$$$();

    setTitle("Add Foreign Key");

    init();

    myReferenceTableLabel.setLabelFor(myEditorTextField);
    updatePreview();
  }

  @NotNull
  protected String getDimensionServiceKey() {
    return getClass().getName();
  }

  @Nullable
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  private String createQuery() {
    String tableName = myEditorTextField.getText();
    myRefTable = null;
    if (!StringUtil.isEmptyOrSpaces(tableName)) {
      tableName = tableName.trim();
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
      PsiFile psiFragment = documentManager.getPsiFile(myEditorTextField.getDocument());
      if (psiFragment instanceof PsiCodeFragment) {
        documentManager.commitDocument(myEditorTextField.getDocument());
        int offset = myEditorTextField.getText().indexOf(tableName) + tableName.length() - 1;
        PsiReference reference = psiFragment.findReferenceAt(offset);
        PsiElement resolved = reference == null ? null : reference.resolve();
        myRefTable = resolved instanceof DbTableElement ? ((DbTableElement)resolved) : null;
      }
      if (myRefTable == null) {
        myRefTable = myTable.getDataSource().findTable(tableName, myTable.getSchema(), myTable.getCatalog());
      }
    }

    DatabaseForeignKey key = new DatabaseForeignKey(myTable, myRefTable);
    key.setColumnNames(ContainerUtil.map2Array(myColumns, new String[myColumns.size()], DbUtil.TO_NAME_MAPPER));
    if (myRefTable != null) {
      DbTableKey primaryKey = myRefTable.getPrimaryKey();
      if (primaryKey != null) {
        key.setRefColumnNames(primaryKey.getColumnNames());
      }
    }
    else {
      key.setRefTableName("");
    }

    DdlBuilder b = DatabaseDialogsHelper.createDdlBuilder(myTable);
    myDialect.sqlAddForeignKey(b, key, false, false);
    return DatabaseDialogsHelper.concatQueries(b);
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myEditorTextField;
  }

  private void updatePreview() {
    String str;
    boolean disable;
    try {
      str = createQuery();
      disable = str.isEmpty();
    }
    catch (UnsupportedOperationException e) {
      str = "-- " + e.getMessage();
      disable = true;
    }
    myPreviewPanel.updatePreview(str);
    setOKActionEnabled(!disable);
  }

  public String getStatement() {
    return myPreviewPanel.getQuery();
  }

  @Nullable
  public DbTableElement getRefTable() {
    return myRefTable;
  }

  private void createUIComponents() {
    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    PsiFile fragment;
    if (sqlHelper != null) {
      fragment = sqlHelper.createTableReferenceFragment(myProject, DbImplUtil.getSqlDialect(myDialect), myTable.getDataSource(), myTable.getDbParent(), "");
    }
    else {
      fragment = PsiFileFactory.getInstance(myProject).createFileFromText("a.txt", StdLanguages.TEXT, "");
    }
    myEditorTextField = DatabaseDialogsHelper.createLanguageEditorField(fragment, null);
    ((EditorTextField)myEditorTextField).setOneLineMode(true);
    myEditorTextField.addDocumentListener(new DatabaseDialogsHelper.DocAdapter() {
      @Override
      public void processChangeImpl() {
        updatePreview();
      }
    });

    myPreviewPanel = new SqlPreviewPanel(myProject, myDialect, createQuery(), getDimensionServiceKey());
    myPreviewContainer = new JPanel(new BorderLayout());
    myPreviewContainer.add(myPreviewPanel, BorderLayout.CENTER);
  }

  @Override
  protected ValidationInfo doValidate() {
    if (StringUtil.isEmptyOrSpaces(myEditorTextField.getText())) {
      return new ValidationInfo("Referenced table name should not be empty", myEditorTextField.getComponent());
    }

    if (myRefTable == null) {
      return new ValidationInfo("Table '" + myEditorTextField.getText() + "' cannot be found", myEditorTextField.getComponent());
    }

    DbTableKey primaryKey = myRefTable.getPrimaryKey();
    if (primaryKey == null) {
      return new ValidationInfo("Table '" + myEditorTextField.getText() + "' doesn't have primary key", myEditorTextField.getComponent());
    }
    if (primaryKey.getColumnCount() != myColumns.size()) {
      return new ValidationInfo("Source and target column counts should match", myEditorTextField.getComponent());
    }

    return super.doValidate();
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
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myReferenceTableLabel = new JLabel();
    myReferenceTableLabel.setText("Referenced table:");
    myReferenceTableLabel.setDisplayedMnemonic('R');
    myReferenceTableLabel.setDisplayedMnemonicIndex(0);
    myMainPanel.add(myReferenceTableLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                                                               GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                                               null, null));
    myMainPanel.add(myPreviewContainer, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                            null, null, null));
    myMainPanel.add(myEditorTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
