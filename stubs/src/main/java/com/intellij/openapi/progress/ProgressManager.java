// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/**
 * Runs tasks under a progress: background tasks on a pooled thread, modal ones while the caller waits
 * (a progress dialog shows meanwhile on the event thread). The progress of the running work is the
 * current thread's, as getProgressIndicator() gives.
 */
public abstract class ProgressManager {
  public static ProgressManager getInstance() {
    return ApplicationManager.getApplication().getService(ProgressManager.class);
  }

  /** Throws ProcessCanceledException when the current thread's progress is cancelled. */
  public static void checkCanceled() throws ProcessCanceledException {
    ProgressIndicator indicator = getInstance().getProgressIndicator();
    if (indicator != null) indicator.checkCanceled();
  }

  public abstract ProgressIndicator getProgressIndicator();

  public abstract void run(Task task);

  /** Runs the process with the indicator as the current thread's progress. */
  public abstract void runProcess(Runnable process, ProgressIndicator indicator) throws ProcessCanceledException;

  public abstract void executeProcessUnderProgress(Runnable process, ProgressIndicator indicator) throws ProcessCanceledException;

  /** Runs the process while the caller waits, showing its progress; false when it was cancelled. */
  public abstract boolean runProcessWithProgressSynchronously(Runnable process, String progressTitle, boolean canBeCanceled, Project project);
}
