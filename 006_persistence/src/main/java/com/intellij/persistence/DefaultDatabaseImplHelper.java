/*
 * Supplies the default database helper behaviour. It turns a labeled text field with a browse
 * button into a class picker whose chosen class name is written back into the field, and it
 * gathers a module's class path entries into a paths list. The browse listener calls the private
 * chooser dialog, which returns a runtime qualified name or null.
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
import com.intellij.persistence.database.DatabaseImplHelper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathsList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.Nullable;

public class DefaultDatabaseImplHelper implements DatabaseImplHelper {
  public void setupPsiClassField(final Project project, final LabeledComponent<TextFieldWithBrowseButton> field) {
    field.getComponent().addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // The field's current raw text is passed as the dialog's initial text; a cancelled or
        // empty choice yields null and leaves the field unchanged.
        final String text = showClassChooserDialog(project, field.getRawText());
        if (text != null) {
          field.getComponent().getTextField().setText(text);
        }
      }
    });
  }


  public void collectModuleClasspath(final Module module, final PathsList classPath) {
    // Walks the module's order entries and those of its dependencies recursively, skips the SDK,
    // and appends their class roots to the given list.
    OrderEnumerator.orderEntries(module).withoutSdk().recursively().classes().collectPaths(classPath);
  }

  @Nullable
  private static String showClassChooserDialog(Project project, String text) {
    // Searches all project and library classes with no filter, and inner classes are offered too.
    TreeClassChooser dialog = TreeClassChooserFactory.getInstance(project).createWithInnerClassesScopeChooser(text, GlobalSearchScope.allScope(project), ClassFilter.ALL, null);
    dialog.showDialog();
    final PsiClass psiClass = dialog.getSelected();
    if (psiClass == null) return null;
    // Returns the name in the form the runtime uses, which for an inner class differs from the
    // source form.
    return JavaExecutionUtil.getRuntimeQualifiedName(psiClass);
  }


}
