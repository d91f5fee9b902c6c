// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

/** A project's documentation popup: the one shown now, if any (this host has no docked documentation window). */
public class DocumentationManager {
  private static final Map<Project, DocumentationManager> ourInstances = new WeakHashMap<>();

  private JBPopup myDocInfoHint;

  public static DocumentationManager getInstance(Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, p -> new DocumentationManager());
    }
  }

  /** The documentation popup while it is shown. */
  @Nullable
  public JBPopup getDocInfoHint() {
    JBPopup hint = myDocInfoHint;
    return hint != null && hint.isVisible() ? hint : null;
  }

  void setDocInfoHint(@Nullable JBPopup hint) {
    myDocInfoHint = hint;
  }

  public boolean hasActiveDockedDocWindow() {
    return false;
  }
}
