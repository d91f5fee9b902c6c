// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.*;
import java.awt.BorderLayout;

/** Makes class choosers: the user types the qualified name of a class, which is looked up in the scope. */
public class TreeClassChooserFactory {
  private final Project myProject;

  public TreeClassChooserFactory(Project project) {
    myProject = project;
  }

  /**
   * A new factory is made on each call, unlike the platform, which returns the project's service
   * instance.
   */
  public static TreeClassChooserFactory getInstance(Project project) {
    return new TreeClassChooserFactory(project);
  }

  public TreeClassChooser createWithInnerClassesScopeChooser(String title, GlobalSearchScope scope, ClassFilter classFilter,
                                                             PsiClass initialClass) {
    return new ChooserDialog(myProject, title, scope, classFilter, initialClass);
  }

  public TreeClassChooser createProjectScopeChooser(String title) {
    return new ChooserDialog(myProject, title, GlobalSearchScope.allScope(myProject), ClassFilter.ALL, null);
  }

  private static final class ChooserDialog extends DialogWrapper implements TreeClassChooser {
    private final Project myProject;
    private final GlobalSearchScope myScope;
    private final ClassFilter myFilter;
    private final JTextField myNameField = new JTextField(40);
    private PsiClass mySelected;

    ChooserDialog(Project project, String title, GlobalSearchScope scope, ClassFilter filter, PsiClass initialClass) {
      super(project, true);
      myProject = project;
      myScope = scope;
      myFilter = filter;
      setTitle(title);
      if (initialClass != null) myNameField.setText(initialClass.getQualifiedName());
      init();
    }

    /**
     * The platform's chooser lets the user search for and browse classes. This stub offers only a
     * field for the qualified name, which doValidate checks.
     */
    @Override
    protected JComponent createCenterPanel() {
      JPanel panel = new JPanel(new BorderLayout(0, 4));
      panel.add(new JLabel("Qualified class name:"), BorderLayout.NORTH);
      panel.add(myNameField, BorderLayout.CENTER);
      return panel;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
      return myNameField;
    }

    private PsiClass findClass() {
      String name = myNameField.getText().trim();
      if (name.isEmpty()) return null;
      PsiClass aClass = JavaPsiFacade.getInstance(myProject).findClass(name, myScope);
      return aClass != null && myFilter.isAccepted(aClass) ? aClass : null;
    }

    @Override
    protected ValidationInfo doValidate() {
      return findClass() == null ? new ValidationInfo("No class '" + myNameField.getText().trim() + "' found", myNameField) : null;
    }

    @Override
    protected void doOKAction() {
      mySelected = findClass();
      super.doOKAction();
    }

    @Override
    public void showDialog() {
      show();
    }

    @Override
    public PsiClass getSelected() {
      return isOK() ? mySelected : null;
    }

    @Override
    public void select(PsiClass aClass) {
      myNameField.setText(aClass == null ? "" : aClass.getQualifiedName());
    }
  }
}
