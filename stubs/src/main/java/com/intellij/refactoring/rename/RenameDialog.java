// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.ui.RefactoringDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;

/** Asks for the new name of an element, then renames it with {@link #createRenameProcessor}. */
public class RenameDialog extends RefactoringDialog {
  private final PsiElement myPsiElement;
  private final JTextField myNameField = new JTextField(30);

  /**
   * The name suggestion context is ignored in this stub, while the platform's dialog uses it to
   * offer suggested names.
   */
  public RenameDialog(@NotNull Project project, @NotNull PsiElement psiElement, @Nullable PsiElement nameSuggestionContext,
                      @Nullable Editor editor) {
    super(project, true);
    myPsiElement = psiElement;
    setTitle("Rename");
    String name = psiElement instanceof PsiNamedElement ? ((PsiNamedElement)psiElement).getName() : null;
    myNameField.setText(name == null ? "" : name);
    myNameField.selectAll();
    myNameField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        processNewNameChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        processNewNameChanged();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        processNewNameChanged();
      }
    });
    init();
  }

  @NotNull
  public PsiElement getPsiElement() {
    return myPsiElement;
  }

  @NotNull
  public String getNewName() {
    return myNameField.getText().trim();
  }

  /**
   * Both search options are fixed to false here, where the platform's dialog takes them from its
   * checkboxes for comments and text occurrences.
   */
  public boolean isSearchInComments() {
    return false;
  }

  public boolean isSearchInNonJavaFiles() {
    return false;
  }

  /** Called whenever the name field changes: Refactor is enabled for a non-empty name. */
  protected void processNewNameChanged() {
    // Only an empty name is refused here; the platform's dialog also checks that the name is valid
    // for the element's language.
    setOKActionEnabled(!getNewName().isEmpty());
  }

  @Override
  protected JComponent createNorthPanel() {
    JPanel panel = new JPanel(new BorderLayout(0, 4));
    String name = myPsiElement instanceof PsiNamedElement ? ((PsiNamedElement)myPsiElement).getName() : null;
    panel.add(new JLabel("Rename '" + (name == null ? "" : name) + "' and its usages to:"), BorderLayout.NORTH);
    panel.add(myNameField, BorderLayout.CENTER);
    return panel;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return null;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Override
  protected String getDimensionServiceKey() {
    return "#com.intellij.refactoring.rename.RenameDialog";
  }

  @NotNull
  protected RenameProcessor createRenameProcessor(@NotNull String newName) {
    return new RenameProcessor(getProject(), myPsiElement, newName, isSearchInComments(), isSearchInNonJavaFiles());
  }

  @Override
  protected void doAction() {
    String newName = getNewName();
    if (newName.isEmpty()) return;
    invokeRefactoring(createRenameProcessor(newName));
  }
}
