// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

/** Searches the text of a scope's files (reading each file; this host keeps no word index). */
public class PsiSearchHelper {
  private final Project myProject;

  private PsiSearchHelper(Project project) {
    myProject = project;
  }

  @NotNull
  public static PsiSearchHelper getInstance(@NotNull Project project) {
    return new PsiSearchHelper(project);
  }

  /** The old way of getting the helper. */
  public static class SERVICE {
    @NotNull
    public static PsiSearchHelper getInstance(@NotNull Project project) {
      return PsiSearchHelper.getInstance(project);
    }
  }

  /**
   * For every occurrence of the word as a whole word in the scope's files: the leaf there and
   * each element above it up to the file, with the word's offset in it. False from the processor
   * stops the search (and so does the result).
   */
  public boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor, @NotNull SearchScope searchScope, @NotNull String text,
                                         short searchContext, boolean caseSensitive) {
    if (!(searchScope instanceof GlobalSearchScope) || text.isEmpty()) return true;
    boolean[] go = {true};
    ((GlobalSearchScope)searchScope).processFiles(file -> {
      if (go[0]) go[0] = processFile(file, processor, text, caseSensitive);
    });
    return go[0];
  }

  private boolean processFile(VirtualFile virtualFile, TextOccurenceProcessor processor, String word, boolean caseSensitive) {
    PsiFile file = PsiManager.getInstance(myProject).findFile(virtualFile);
    if (file == null) return true;
    String fileText = file.getText();
    String haystack = caseSensitive ? fileText : fileText.toLowerCase();
    String needle = caseSensitive ? word : word.toLowerCase();
    for (int index = haystack.indexOf(needle); index >= 0; index = haystack.indexOf(needle, index + 1)) {
      int end = index + needle.length();
      if (index > 0 && Character.isJavaIdentifierPart(haystack.charAt(index - 1))) continue;
      if (end < haystack.length() && Character.isJavaIdentifierPart(haystack.charAt(end))) continue;
      for (PsiElement element = file.findElementAt(index); element != null; element = element.getParent()) {
        TextRange range = element.getTextRange();
        if (range == null) break;
        if (!processor.execute(element, index - range.getStartOffset())) return false;
        if (element instanceof PsiFile) break;
      }
    }
    return true;
  }
}
