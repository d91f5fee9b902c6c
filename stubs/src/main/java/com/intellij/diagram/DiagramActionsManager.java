// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** Tells a diagram that what it shows is being changed, so it is shown anew once the change is made. */
public class DiagramActionsManager {
  private static final DiagramActionsManager ourInstance = new DiagramActionsManager();

  public static DiagramActionsManager getInstance(Project project) {
    return ourInstance;
  }

  /** The change (of the files) starts from the old state; the builder updates after it. */
  public void notifyUmlListeners(DiagramBuilder builder, DiagramState oldState, PsiFile[] files) {
    if (builder != null) ApplicationManager.getApplication().invokeLater(builder::update);
  }
}
