package com.intellij.persistence;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.persistence.model.manipulators.ManipulatorsRegistry;
import com.intellij.persistence.util.PersistenceModelBrowser;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The persistence support's entry points (an application service): the manipulators registry,
 * model browsers, and the undoable composite write.
 */
public abstract class PersistenceHelper {
  public static PersistenceHelper getHelper() {
    return ServiceManager.getService(PersistenceHelper.class);
  }

  @NotNull
  public abstract ManipulatorsRegistry getManipulatorsRegistry();

  /**
   * A browser of its own, which may be given a role filter.
   */
  @NotNull
  public abstract PersistenceModelBrowser createModelBrowser();

  /**
   * The shared browser, without a filter.
   */
  public abstract PersistenceModelBrowser getSharedModelBrowser();

  /**
   * Runs the runnables as one undoable command, each in its own write action, under a cancellable
   * progress; the indicator is handed back through the ref.
   */
  public abstract void runCompositeWriteCommandAction(@NotNull Project project,
                                                      @NotNull String actionName,
                                                      @NotNull Collection<PsiElement> affectedElements,
                                                      @NotNull Ref<ProgressIndicator> indicatorRef,
                                                      @NotNull Runnable... runnables);
}
