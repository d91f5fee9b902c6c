// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.*;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Runs tasks: a Task.Backgroundable on a pooled thread (its progress listed in getBackgroundTasks(),
 * which the frame shows with a cancel button); a Task.Modal and runProcessWithProgressSynchronously
 * while the caller waits: called on the event thread (with a display) the work runs on a pooled
 * thread behind a modal progress dialog with a Cancel button, else it runs on the calling thread.
 * The task's callbacks (onSuccess, onCancel, onThrowable, onFinished) run on the event thread.
 */
public class ProgressManagerImpl extends ProgressManager {
  private static final Logger LOG = Logger.getInstance(ProgressManagerImpl.class);

  private final ThreadLocal<ProgressIndicator> myCurrent = new ThreadLocal<>();
  private final List<BackgroundTask> myBackgroundTasks = new CopyOnWriteArrayList<>();

  /** A running background task and its progress. */
  public static class BackgroundTask {
    public final Task task;
    public final ProgressIndicatorBase indicator;
    Future<?> future;

    BackgroundTask(Task task, ProgressIndicatorBase indicator) {
      this.task = task;
      this.indicator = indicator;
    }

    /** Waits until the task's run() returns (not its callbacks). */
    public void waitFor() throws Exception {
      future.get();
    }
  }

  public static ProgressManagerImpl getInstanceImpl() {
    return (ProgressManagerImpl)getInstance();
  }

  public List<BackgroundTask> getBackgroundTasks() {
    return new ArrayList<>(myBackgroundTasks);
  }

  @Override
  public ProgressIndicator getProgressIndicator() {
    return myCurrent.get();
  }

  @Override
  public void runProcess(Runnable process, ProgressIndicator indicator) {
    executeProcessUnderProgress(() -> {
      if (indicator != null && !indicator.isRunning()) {
        indicator.start();
        try {
          process.run();
        }
        finally {
          indicator.stop();
        }
      }
      else {
        process.run();
      }
    }, indicator);
  }

  @Override
  public void executeProcessUnderProgress(Runnable process, ProgressIndicator indicator) {
    ProgressIndicator old = myCurrent.get();
    myCurrent.set(indicator);
    try {
      process.run();
    }
    finally {
      if (old == null) myCurrent.remove();
      else myCurrent.set(old);
    }
  }

  @Override
  public void run(Task task) {
    if (task.isModal()) runModal(task);
    else runInBackground(task);
  }

  private void runInBackground(Task task) {
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();
    BackgroundTask running = new BackgroundTask(task, indicator);
    myBackgroundTasks.add(running);
    running.future = ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Throwable error = null;
      try {
        runProcess(() -> task.run(indicator), indicator);
      }
      catch (ProcessCanceledException e) {
        indicator.cancel();
      }
      catch (Throwable t) {
        error = t;
      }
      finally {
        myBackgroundTasks.remove(running);
      }
      Throwable finalError = error;
      SwingUtilities.invokeLater(() -> finish(task, indicator, finalError));
    });
  }

  private void runModal(Task task) {
    ProgressIndicatorBase indicator = new ProgressIndicatorBase(true);
    Throwable error = runSynchronously(() -> task.run(indicator), task.getTitle(), task.isCancellable(), indicator);
    if (SwingUtilities.isEventDispatchThread()) {
      finish(task, indicator, error);
    }
    else {
      try {
        SwingUtilities.invokeAndWait(() -> finish(task, indicator, error));
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static void finish(Task task, ProgressIndicator indicator, Throwable error) {
    try {
      if (error != null && !(error instanceof ProcessCanceledException)) task.onThrowable(error);
      else if (indicator.isCanceled() || error != null) task.onCancel();
      else task.onSuccess();
    }
    finally {
      task.onFinished();
    }
  }

  @Override
  public boolean runProcessWithProgressSynchronously(Runnable process, String progressTitle, boolean canBeCanceled, Project project) {
    ProgressIndicatorBase indicator = new ProgressIndicatorBase(true);
    Throwable error = runSynchronously(process, progressTitle, canBeCanceled, indicator);
    if (error instanceof ProcessCanceledException) return false;
    if (error instanceof RuntimeException) throw (RuntimeException)error;
    if (error instanceof Error) throw (Error)error;
    if (error != null) throw new RuntimeException(error);
    return !indicator.isCanceled();
  }

  /** Runs the work under the indicator while the caller waits; returns what it threw, if anything. */
  private Throwable runSynchronously(Runnable process, String title, boolean canBeCanceled, ProgressIndicatorBase indicator) {
    Throwable[] error = new Throwable[1];
    Runnable work = () -> {
      try {
        runProcess(process, indicator);
      }
      catch (Throwable t) {
        error[0] = t;
      }
    };
    if (!SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
      work.run();
      return error[0];
    }
    ProgressDialog dialog = new ProgressDialog(title, canBeCanceled, indicator);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        work.run();
      }
      finally {
        SwingUtilities.invokeLater(dialog::close);
      }
    });
    // The dialog opens at once and blocks here until the work closes it, whereas the platform's
    // modal progress window waits a short delay before showing, so quick tasks never flash it.
    dialog.setVisible(true);
    return error[0];
  }

  /** A modal dialog showing a progress until closed; its Cancel button cancels the progress. */
  private static class ProgressDialog extends JDialog {
    private final Timer myTimer;
    private boolean myClosed;

    ProgressDialog(String title, boolean canBeCanceled, ProgressIndicator indicator) {
      super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title, ModalityType.APPLICATION_MODAL);
      JLabel text = new JLabel(" ");
      JLabel text2 = new JLabel(" ");
      JProgressBar bar = new JProgressBar(0, 1000);
      JButton cancel = new JButton("Cancel");
      cancel.setEnabled(canBeCanceled);
      cancel.addActionListener(e -> indicator.cancel());
      JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      panel.add(text);
      panel.add(bar);
      panel.add(text2);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(cancel);
      getContentPane().add(panel, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      myTimer = new Timer(100, e -> {
        text.setText(indicator.getText().isEmpty() ? " " : indicator.getText());
        text2.setText(indicator.getText2().isEmpty() ? " " : indicator.getText2());
        bar.setIndeterminate(indicator.isIndeterminate());
        bar.setValue((int)(indicator.getFraction() * 1000));
        if (indicator.isCanceled()) cancel.setEnabled(false);
      });
      myTimer.start();
      setSize(420, 160);
      setLocationRelativeTo(getOwner());
    }

    @Override
    public void setVisible(boolean b) {
      if (b && myClosed) return;
      super.setVisible(b);
    }

    void close() {
      myClosed = true;
      myTimer.stop();
      dispose();
    }
  }

  /** A strip listing the running background tasks, each with its text, progress and a cancel button. */
  public static JComponent createBackgroundTasksPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    JLabel label = new JLabel();
    JProgressBar bar = new JProgressBar(0, 1000);
    bar.setPreferredSize(new Dimension(120, 14));
    JButton cancel = new JButton("\u00d7");
    cancel.setMargin(new Insets(0, 4, 0, 4));
    cancel.setToolTipText("Cancel");
    panel.add(label);
    panel.add(bar);
    panel.add(cancel);
    BackgroundTask[] shown = new BackgroundTask[1];
    cancel.addActionListener(e -> { if (shown[0] != null) shown[0].indicator.cancel(); });
    Timer timer = new Timer(200, e -> {
      List<BackgroundTask> tasks = getInstanceImpl().getBackgroundTasks();
      shown[0] = tasks.isEmpty() ? null : tasks.get(0);
      panel.setVisible(shown[0] != null);
      if (shown[0] == null) return;
      ProgressIndicator indicator = shown[0].indicator;
      String text = shown[0].task.getTitle() + (indicator.getText().isEmpty() ? "" : ": " + indicator.getText());
      label.setText(tasks.size() > 1 ? text + " (+" + (tasks.size() - 1) + ")" : text);
      bar.setIndeterminate(indicator.isIndeterminate());
      bar.setValue((int)(indicator.getFraction() * 1000));
      cancel.setEnabled(shown[0].task.isCancellable() && !indicator.isCanceled());
    });
    timer.start();
    panel.setVisible(false);
    return panel;
  }
}
