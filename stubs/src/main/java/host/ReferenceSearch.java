// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.project.Project;
import com.intellij.psi.*;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

/** Finds the references to an element in the project's files by reading each file's tree (there is no index). */
public class ReferenceSearch {
  public static List<PsiReference> findReferences(Project project, PsiElement target) {
    List<PsiReference> result = new ArrayList<>();
    PsiManager manager = PsiManager.getInstance(project);
    GlobalSearchScope.allScope(project).processFiles(virtualFile -> {
      PsiFile file = manager.findFile(virtualFile);
      if (file == null || file instanceof PsiPlainTextFile) return;
      file.accept(new PsiRecursiveElementVisitor() {
        @Override
        public void visitElement(PsiElement element) {
          for (PsiReference reference : element.getReferences()) {
            if (reference.isReferenceTo(target)) result.add(reference);
          }
          super.visitElement(element);
        }
      });
    });
    return result;
  }
}
