// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPlainTextFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reformats code. This host has no language formatters; reformatting does what holds for every
 * language: whitespace at the ends of lines goes.
 */
public class CodeStyleManager {
  private final Project myProject;

  private CodeStyleManager(Project project) {
    myProject = project;
  }

  @NotNull
  public static CodeStyleManager getInstance(@NotNull Project project) {
    // Each call makes a new manager here, unlike the platform, where the manager is one service
    // per project, so two calls never give the same object.
    return new CodeStyleManager(project);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public PsiElement reformat(@NotNull PsiElement element) throws IncorrectOperationException {
    TextRange range = element.getTextRange();
    PsiFile file = element.getContainingFile();
    if (file != null && range != null) reformatText(file, Collections.singletonList(range));
    // The element passed in comes back as is. When it is a whitespace leaf that reformatText
    // replaced, that is the old leaf, whereas the platform returns the element that stands in the
    // tree after reformatting.
    return element;
  }

  /** In the ranges, whitespace tokens lose the spaces and tabs that end a line. */
  public void reformatText(@NotNull PsiFile file, @NotNull Collection<? extends TextRange> ranges) throws IncorrectOperationException {
    List<LeafElement> leaves = new ArrayList<>();
    collectLeaves((TreeElement)file.getNode(), leaves);
    for (LeafElement leaf : leaves) {
      PsiElement psi = leaf.getPsi();
      if (!(psi instanceof PsiWhiteSpace) && !(psi.getParent() instanceof PsiPlainTextFile)) continue;
      TextRange leafRange = leaf.getTextRange();
      if (!intersectsAny(leafRange, ranges)) continue;
      String text = leaf.getText();
      String trimmed = text.replaceAll("[ \\t]+(?=\\r?\\n)", "");
      if (!trimmed.equals(text) && leaf.getTreeParent() != null) {
        leaf.getTreeParent().replaceChild(leaf, new LeafElement(leaf.getElementType(), trimmed));
      }
    }
  }

  private static boolean intersectsAny(TextRange range, Collection<? extends TextRange> ranges) {
    for (TextRange r : ranges) {
      if (r.getStartOffset() <= range.getEndOffset() && range.getStartOffset() <= r.getEndOffset()) return true;
    }
    return false;
  }

  private static void collectLeaves(TreeElement node, List<LeafElement> leaves) {
    if (node instanceof LeafElement) {
      leaves.add((LeafElement)node);
      return;
    }
    for (TreeElement child = ((CompositeElement)node).getFirstChildNode(); child != null; child = child.getTreeNext()) {
      collectLeaves(child, leaves);
    }
  }
}
