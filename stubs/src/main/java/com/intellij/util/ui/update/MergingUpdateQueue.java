// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects updates and runs them on the event dispatch thread once the merging time span has
 * passed. An update equal to a queued one replaces it; one that can eat a queued one removes it.
 * A suspended or inactive queue keeps its updates until it is resumed.
 */
public class MergingUpdateQueue implements Disposable {
  private static final ScheduledExecutorService ourTimer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "MergingUpdateQueue timer");
    thread.setDaemon(true);
    return thread;
  });

  private final String myName;
  private final int myMergingTimeSpan;
  private final Map<Update, Update> myScheduled = new LinkedHashMap<>();
  private boolean myActive;
  private boolean mySuspended;
  private boolean myRestartOnAdd;
  private boolean myPassThrough;
  private boolean myDisposed;
  private ScheduledFuture<?> myFlushTask;

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent) {
    myName = name;
    myMergingTimeSpan = mergingTimeSpan;
    myActive = isActive;
  }

  public String getName() {
    return myName;
  }

  public MergingUpdateQueue setRestartTimerOnAdd(boolean restart) {
    myRestartOnAdd = restart;
    return this;
  }

  /** A pass-through queue runs each update at once, on the calling thread. */
  public void setPassThrough(boolean passThrough) {
    myPassThrough = passThrough;
  }

  public void queue(Update update) {
    if (myDisposed) return;
    if (myPassThrough) {
      update.run();
      update.setProcessed();
      return;
    }
    synchronized (myScheduled) {
      for (Update queued : new ArrayList<>(myScheduled.keySet())) {
        if (queued.equals(update) || update.canEat(queued)) myScheduled.remove(queued);
        else if (queued.canEat(update)) return;
      }
      myScheduled.put(update, update);
    }
    restartTimer(myRestartOnAdd);
  }

  private synchronized void restartTimer(boolean restart) {
    if (!myActive || mySuspended || myDisposed) return;
    if (myFlushTask != null && !myFlushTask.isDone()) {
      if (!restart) return;
      myFlushTask.cancel(false);
    }
    myFlushTask = ourTimer.schedule(() -> SwingUtilities.invokeLater(this::flush), myMergingTimeSpan, TimeUnit.MILLISECONDS);
  }

  /** Runs the queued updates now, in the order they came. */
  public void flush() {
    if (myDisposed || mySuspended || !myActive) return;
    List<Update> updates;
    synchronized (myScheduled) {
      updates = new ArrayList<>(myScheduled.keySet());
      myScheduled.clear();
    }
    updates.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
    for (Update update : updates) {
      if (update.isExpired() || update.isRejected()) continue;
      update.run();
      update.setProcessed();
    }
  }

  public boolean isEmpty() {
    synchronized (myScheduled) {
      return myScheduled.isEmpty();
    }
  }

  public void cancelAllUpdates() {
    synchronized (myScheduled) {
      for (Update update : myScheduled.keySet()) update.setRejected();
      myScheduled.clear();
    }
  }

  public void suspend() {
    mySuspended = true;
  }

  public void resume() {
    mySuspended = false;
    if (!isEmpty()) restartTimer(true);
  }

  public boolean isSuspended() {
    return mySuspended;
  }

  public void showNotify() {
    myActive = true;
    if (!isEmpty()) restartTimer(true);
  }

  public void hideNotify() {
    myActive = false;
  }

  public boolean isActive() {
    return myActive;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllUpdates();
    synchronized (this) {
      if (myFlushTask != null) myFlushTask.cancel(false);
    }
  }

  @Override
  public String toString() {
    return "MergingUpdateQueue " + myName;
  }
}
