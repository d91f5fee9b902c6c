// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

/**
 * Work to run under a progress: run() off the event thread, then on the event thread onSuccess,
 * onCancel or onThrowable, and onFinished in any case.
 */
public abstract class Task {
  private static final Logger LOG = Logger.getInstance(Task.class);

  protected final Project myProject;
  protected String myTitle;
  private final boolean myCanBeCancelled;

  protected Task(Project project, String title, boolean canBeCancelled) {
    myProject = project;
    myTitle = title;
    myCanBeCancelled = canBeCancelled;
  }

  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() {
  }

  public void onCancel() {
  }

  public void onThrowable(Throwable error) {
    LOG.error(error);
  }

  public void onFinished() {
  }

  public final void queue() {
    ProgressManager.getInstance().run(this);
  }

  public final Project getProject() {
    return myProject;
  }

  public final String getTitle() {
    return myTitle;
  }

  public final Task setTitle(String title) {
    myTitle = title;
    return this;
  }

  public final boolean isCancellable() {
    return myCanBeCancelled;
  }

  public abstract boolean isModal();

  public abstract static class Backgroundable extends Task implements PerformInBackgroundOption {
    private final PerformInBackgroundOption myBackgroundOption;

    public Backgroundable(Project project, String title) {
      this(project, title, true);
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled) {
      this(project, title, canBeCancelled, null);
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
      super(project, title, canBeCancelled);
      myBackgroundOption = backgroundOption;
    }

    @Override
    public boolean shouldStartInBackground() {
      return myBackgroundOption == null || myBackgroundOption.shouldStartInBackground();
    }

    @Override
    public void processSentToBackground() {
      if (myBackgroundOption != null) myBackgroundOption.processSentToBackground();
    }

    @Override
    public final boolean isModal() {
      return false;
    }
  }

  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    @Override
    public final boolean isModal() {
      return true;
    }
  }
}
