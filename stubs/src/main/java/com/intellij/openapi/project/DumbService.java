// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.Topic;

/**
 * Whether the project is building its indexes ("dumb"). The stand-in has no indexes to build, so a
 * project is never dumb: what waits for smart mode runs at once.
 */
public class DumbService {
  public static final Topic<DumbModeListener> DUMB_MODE = new Topic<>("dumb mode", DumbModeListener.class);

  private final Project myProject;

  public DumbService(Project project) {
    myProject = project;
  }

  public static DumbService getInstance(Project project) {
    return project.getService(DumbService.class);
  }

  public static boolean isDumb(Project project) {
    return getInstance(project).isDumb();
  }

  public boolean isDumb() {
    return false;
  }

  public Project getProject() {
    return myProject;
  }

  public void runWhenSmart(Runnable runnable) {
    runnable.run();
  }

  public void smartInvokeLater(Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(runnable);
  }

  public void waitForSmartMode() {
  }

  public <T> T runReadActionInSmartMode(Computable<T> r) {
    return ApplicationManager.getApplication().runReadAction(r);
  }

  public static boolean isDumbAware(Object o) {
    return o instanceof DumbAware;
  }

  public interface DumbModeListener {
    default void enteredDumbMode() {
    }

    default void exitDumbMode() {
    }
  }
}
