// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UastFacade;
import org.jetbrains.uast.java.JavaTreeElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks as safe the declarations (of the file) whose values the analysis of the string could not
 * follow: each gets the configuration's safe annotation, written with its full name.
 */
public class PropagateFix implements LocalQuickFix {
  private final PsiElement mySourcePsi;
  private final TaintValueFactory myFactory;
  /**
   * This stub never reads the flag, and its applyFix annotates the declarations it finds straight
   * away, while the platform's fix first shows them in a panel for the user to review.
   */
  private final boolean mySupportRefactoring;

  public PropagateFix(@NotNull PsiElement sourcePsi, @NotNull TaintValueFactory factory, boolean supportRefactoring) {
    mySourcePsi = sourcePsi;
    myFactory = factory;
    mySupportRefactoring = supportRefactoring;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Propagate safe annotation";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement().isValid() ? descriptor.getPsiElement() : mySourcePsi;
    UElement node = UastFacade.convertElement(element);
    String annotation = myFactory.getConfiguration().getFirstAnnotation();
    if (!(node instanceof UExpression) || annotation == null) return;
    TaintAnalyzer analyzer = new TaintAnalyzer(myFactory);
    try {
      analyzer.analyzeExpression((UExpression)node, false, TaintValue.TAINTED);
    }
    catch (DeepTaintAnalyzerException e) {
      return;
    }
    PsiFile file = element.getContainingFile();
    Set<PsiElement> declarations = new LinkedHashSet<>();
    for (NonMarkedElement nonMarked : analyzer.getNonMarkedElements()) {
      if (nonMarked.myNonMarked instanceof JavaTreeElement && nonMarked.myNonMarked.getContainingFile() == file) {
        declarations.add(nonMarked.myNonMarked);
      }
    }
    Document document = file == null ? null : PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null || declarations.isEmpty()) return;
    List<PsiElement> ordered = new ArrayList<>(declarations);
    ordered.sort(Comparator.comparingInt((PsiElement e) -> e.getTextRange().getStartOffset()).reversed());
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (PsiElement declaration : ordered) document.insertString(declaration.getTextRange().getStartOffset(), "@" + annotation + " ");
      PsiDocumentManager.getInstance(project).commitDocument(document);
    });
  }
}
