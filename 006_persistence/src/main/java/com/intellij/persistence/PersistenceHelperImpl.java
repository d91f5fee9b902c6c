/*
 * Supplies the persistence manipulator registry and model browsers, and runs a batch of write
 * steps as one undoable command under a modal, cancellable progress dialog.
 * runCompositeWriteCommandAction starts the command and commits documents on the calling thread.
 * The task thread then hands each runnable to the dispatch thread inside a write action and waits
 * for it to finish. Finally, back on the dispatch thread, documents are saved, the command is
 * finished with any failure, and a non-empty failure message is shown in an error dialog.
 */
package com.intellij.persistence;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.CommandProcessorEx;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.model.manipulators.ManipulatorsRegistry;
import com.intellij.persistence.util.PersistenceModelBrowser;
import com.intellij.persistence.util.PersistenceModelBrowserImpl;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PersistenceHelperImpl extends PersistenceHelper {
  protected static Logger LOG = Logger.getInstance("com.intellij.persistence.PersistenceHelperImpl");
  /**
   * Built once per helper; its constructor runs the registration extensions.
   */
  private final ManipulatorsRegistry myManipulatorsRegistry = new ManipulatorsRegistryImpl();

  @NotNull
  public ManipulatorsRegistry getManipulatorsRegistry() {
    return myManipulatorsRegistry;
  }

  @NotNull
  public PersistenceModelBrowser createModelBrowser() {
    return new PersistenceModelBrowserImpl();
  }

  @Override
  public PersistenceModelBrowser getSharedModelBrowser() {
    return PersistenceModelBrowserImpl.INSTANCE;
  }

  public void runCompositeWriteCommandAction(@NotNull final Project project,
                                             @NotNull final String actionName,
                                             @NotNull Collection<PsiElement> affectedElements,
                                             @NotNull final Ref<ProgressIndicator> indicatorRef,
                                             @NotNull final Runnable... runnables) {

    // With no steps, no command is started and no dialog appears.
    if (runnables.length == 0) {
      return;
    }

    // Stops without a message when the affected elements cannot be prepared for writing.
    if (!FileModificationService.getInstance().preparePsiElementsForWrite(affectedElements)) {
      return;
    }

    // Held in a Ref so the finishing runnable inside the task can pass this token back to
    // finishCommand.
    final Ref<Object> commandRef = Ref.create(null);
    final CommandProcessorEx commandProcessorEx = (CommandProcessorEx)CommandProcessor.getInstance();
    commandRef.set(commandProcessorEx.startCommand(project, actionName, actionName, UndoConfirmationPolicy.REQUEST_CONFIRMATION));
    // Committed after the command starts, so pending PSI changes are settled before any step runs.
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    CommandProcessor.getInstance().markCurrentCommandAsGlobal(project);
    ProgressManager.getInstance().run(new Task.Modal(project, actionName, true) {
      public void run(@NotNull final ProgressIndicator indicator) {

        // Hands the dialog's indicator to the caller, whose runnables can read it while they run.
        indicatorRef.set(indicator);

        final Ref<Throwable> failure = Ref.create(null);
        try {
          runInner(indicator, runnables);
        }
        catch (ProcessCanceledException e) {
          // cancellation is not reported as an error
        }
        catch (Exception e) {
          // Logs and records the wrapped cause when there is one, otherwise the exception itself.
          final Throwable reason = e.getCause() != null ? e.getCause() : e;
          LOG.error(reason);
          failure.set(reason);
        }
        finally {
          // Runs on success, failure and cancellation alike; finishCommand sits in an inner
          // finally so the command is closed even if saving throws.
          runInDispatchThread(new Runnable() {
            public void run() {
              try {
                FileDocumentManager.getInstance().saveAllDocuments();
              }
              finally {
                commandProcessorEx.finishCommand(project, commandRef.get(), failure.get());
              }
              // Cancellation leaves failure empty, so it never produces a dialog.
              if (!failure.isNull()) {
                final String message = StringUtil.getMessage(failure.get());
                if (StringUtil.isNotEmpty(message)) {
                  Messages.showMessageDialog(project, message, actionName, Messages.getErrorIcon());
                }
              }
            }
          });
        }
      }
    });
  }

  private static void runInner(final ProgressIndicator indicator, final Runnable... runnables) throws Exception {
    final Ref<Exception> throwableRef = Ref.create(null);
    try {
      indicator.setIndeterminate(false);
      indicator.setFraction(0.0);
      // Copy so that clearing finished entries leaves the caller's array untouched.
      final Runnable[] clone = runnables.clone();
      // Stops after the first failure, so later runnables are skipped.
      for (int i = 0; i < runnables.length && throwableRef.isNull(); i++) {
        Thread.yield();
        final int index = i;
        // With 4 runnables the fraction before each step is 0, 0.25, 0.5 and 0.75.
        indicator.setFraction(index * 1.0 / runnables.length);
        // Cancellation is noticed only between steps; the ProcessCanceledException is caught
        // below, stored, rethrown at the end and then ignored by the task.
        indicator.checkCanceled();
        runInDispatchThread(new Runnable() {
          public void run() {
            try {
              // Each step gets its own write action on the dispatch thread.
              ApplicationManager.getApplication().runWriteAction(clone[index]);
            }
            catch (final Exception e) {
              // Only the first failure is kept.
              if (throwableRef.isNull()) {
                throwableRef.set(e);
              }
            }
            finally {
              // Drops the reference to the finished step.
              clone[index] = null;
            }
          }
        });
      }
    }
    catch (final Exception e) {
      if (throwableRef.isNull()) {
        throwableRef.set(e);
      }
    }

    if (!throwableRef.isNull()) {
      throw throwableRef.get();
    }
  }

  /**
   * invokeAndWait blocks the calling thread until the runnable has finished, so steps run one at a
   * time and in order.
   */
  private static void runInDispatchThread(final Runnable runnable) {
    ApplicationManager.getApplication().invokeAndWait(runnable, ModalityState.defaultModalityState());
  }
}
