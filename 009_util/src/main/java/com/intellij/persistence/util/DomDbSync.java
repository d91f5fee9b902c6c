/*
 * When a project opens, subscribes to database model changes so DOM annotations and editor
 * highlighting get recomputed. DumbAware lets it run during indexing.
 */
package com.intellij.persistence.util;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.util.xml.highlighting.DomElementAnnotationsManager;

import org.jetbrains.annotations.NotNull;

public class DomDbSync implements StartupActivity, DumbAware {

  @Override
  public void runActivity(@NotNull Project project) {
    // The trailing project argument is the parent disposable, so the listener is removed when the
    // project closes.
    DbPsiFacade.getInstance(project).addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
      @Override
      public void modificationCountChanged(@NotNull DbPsiFacade modificationTracker) {
        // Cache must be dropped before the restart, otherwise re-analysis would reuse stale
        // annotations.
        DomElementAnnotationsManager.getInstance(project).dropAnnotationsCache();
        DaemonCodeAnalyzer.getInstance(project).restart();
      }
    }, project);
  }
}
