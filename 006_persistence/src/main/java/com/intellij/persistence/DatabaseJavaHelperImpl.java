/*
 * Connects a database settings UI to Java project data: it hooks a labeled text field's browse
 * button to a class chooser and gathers a module's classpath into a PathsList. Each button press
 * opens the chooser, and a chosen class's name replaces the field's text.
 */
package com.intellij.persistence;

import com.intellij.execution.JavaExecutionUtil;
import com.intellij.ide.util.ClassFilter;
import com.intellij.ide.util.TreeClassChooser;
import com.intellij.ide.util.TreeClassChooserFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.persistence.database.DatabaseJavaHelper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathsList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.Nullable;

public class DatabaseJavaHelperImpl extends DatabaseJavaHelper {
  public void setupPsiClassField(final Project project, final LabeledComponent<TextFieldWithBrowseButton> field) {
    field.getComponent().addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The field's current raw text is passed in so the dialog starts from what the user
          // already typed.
          final String result = showClassChooserDialog(project, field.getRawText());
          // A null result, from cancelling or choosing nothing, leaves the field's text as it was.
          if (result != null) {
            field.getComponent().getTextField().setText(result);
          }
        }
      });
  }

  public void collectModuleClasspath(final Module module, final PathsList cp) {
    // SDK entries are skipped, dependent modules are followed recursively, and only class roots
    // are added to cp.
    OrderEnumerator.orderEntries(module).withoutSdk().recursively().classes().collectPaths(cp);
  }

  @Nullable
  private static String showClassChooserDialog(final Project project, final String defaultName) {
    final TreeClassChooser dialog = TreeClassChooserFactory.getInstance(project)
      .createWithInnerClassesScopeChooser(defaultName, GlobalSearchScope.allScope(project), ClassFilter.ALL, null);
    dialog.showDialog();
    final PsiClass selectedClass = dialog.getSelected();
    // The runtime name is returned instead of the source name, so an inner class gets a name that
    // can be loaded at run time.
    return selectedClass == null ? null : JavaExecutionUtil.getRuntimeQualifiedName(selectedClass);
  }
}
