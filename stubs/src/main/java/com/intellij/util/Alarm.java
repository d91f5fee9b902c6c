// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs requests after a delay, on the Swing thread or a pooled thread; requests can be cancelled. */
public class Alarm implements Disposable {
  private static final ScheduledExecutorService ourScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Alarm");
    t.setDaemon(true);
    return t;
  });

  public enum ThreadToUse {SWING_THREAD, SHARED_THREAD, POOLED_THREAD, OWN_THREAD}

  private final ThreadToUse myThreadToUse;
  private final List<ScheduledFuture<?>> myRequests = new ArrayList<>();
  private volatile boolean myDisposed;

  public Alarm() {
    this(ThreadToUse.SWING_THREAD);
  }

  public Alarm(ThreadToUse threadToUse) {
    myThreadToUse = threadToUse;
  }

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    this(threadToUse);
    if (parentDisposable != null) Disposer.register(parentDisposable, this);
  }

  public Alarm(Disposable parentDisposable) {
    this(ThreadToUse.SWING_THREAD, parentDisposable);
  }

  public void addRequest(final Runnable request, int delayMillis) {
    if (myDisposed) return;
    ScheduledFuture<?>[] holder = new ScheduledFuture<?>[1];
    Runnable task = () -> {
      synchronized (myRequests) {
        myRequests.remove(holder[0]);
      }
      if (myDisposed) return;
      if (myThreadToUse == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater(() -> {
        if (!myDisposed) request.run();
      });
      else request.run();
    };
    synchronized (myRequests) {
      holder[0] = ourScheduler.schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
      myRequests.add(holder[0]);
    }
  }

  public void addRequest(Runnable request, long delayMillis) {
    addRequest(request, (int)delayMillis);
  }

  public int cancelAllRequests() {
    synchronized (myRequests) {
      int count = 0;
      for (ScheduledFuture<?> f : myRequests) {
        if (f.cancel(false)) count++;
      }
      myRequests.clear();
      return count;
    }
  }

  public int getActiveRequestCount() {
    synchronized (myRequests) {
      return myRequests.size();
    }
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }
}
