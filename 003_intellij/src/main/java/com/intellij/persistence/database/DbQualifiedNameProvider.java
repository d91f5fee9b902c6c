/*
 * Supports copy-reference for database elements, accepting only DbElement instances and taking
 * their qualified name from DbUtil. qualifiedNameToElement reverses this by walking the database
 * tree from the project root. It descends only into data sources and into elements whose qualified
 * name is a prefix of the target, and it stops at the first exact match. insertQualifiedName
 * pastes the name at the caret unchanged.
 */
package com.intellij.persistence.database;

import com.intellij.ide.actions.QualifiedNameProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;

public class DbQualifiedNameProvider implements QualifiedNameProvider {

  public PsiElement adjustElementToCopy(final PsiElement element) {
    if (element instanceof DbElement) {
      return element;
    }

    return null;
  }

  public String getQualifiedName(final PsiElement element) {
    if (element instanceof DbElement) {
      return DbUtil.getQualifiedName((DbElement)element);
    }

    return null;
  }

  public PsiElement qualifiedNameToElement(final String fqn, final Project project) {
    // A Ref holds the match because the anonymous processor cannot assign a local variable; it
    // stays null when nothing matches.
    final Ref<DbElement> result = Ref.create(null);
    final Processor<DbElement> processor = new Processor<DbElement>() {
      public boolean process(DbElement element) {
        final String qName = DbUtil.getQualifiedName(element);
        if (Comparing.equal(fqn, qName)) {
          result.set(element);
          // Returning false ends the traversal as soon as the exact element is found.
          return false;
        }

        // The prefix test is purely textual. For target "ds.table1.col", a sibling named "ds.tab"
        // is entered as well, and only the equality check above decides the result. Data sources
        // are entered whatever their name.
        if (element instanceof DbDataSourceElement || fqn.startsWith(qName)) {
          return element.processDbChildren(this);
        }

        return true;
      }
    };

    DbPsiFacade.getInstance(project).getProjectElement().processDbChildren(processor);
    return result.get();
  }

  public void insertQualifiedName(final String fqn, final PsiElement element, final Editor editor, final Project project) {
    EditorModificationUtil.insertStringAtCaret(editor, fqn);
  }
}
