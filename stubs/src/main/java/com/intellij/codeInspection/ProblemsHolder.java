// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects the problems an inspection finds in a file. */
public class ProblemsHolder {
  private final PsiFile myFile;
  private final boolean myOnTheFly;
  private final List<ProblemDescriptor> myProblems = new ArrayList<>();

  /**
   * The platform's holder is built from an InspectionManager as well as the file and the
   * on-the-fly flag; this stub takes no manager.
   */
  public ProblemsHolder(@NotNull PsiFile file, boolean onTheFly) {
    myFile = file;
    myOnTheFly = onTheFly;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }

  @NotNull
  public Project getProject() {
    return myFile.getProject();
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String descriptionTemplate, @NotNull LocalQuickFix... fixes) {
    registerProblem(element, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String descriptionTemplate, @NotNull ProblemHighlightType highlightType,
                              @NotNull LocalQuickFix... fixes) {
    // This stub builds the descriptor itself, where the platform's holder has its
    // InspectionManager create it.
    myProblems.add(new ProblemDescriptor(element, descriptionTemplate, highlightType, fixes));
  }

  @NotNull
  public List<ProblemDescriptor> getResults() {
    return Collections.unmodifiableList(myProblems);
  }
}
