// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Holds a value for a while after it was last used, then forgets it. */
public class TimedReference<T> {
  private static final int SERVE_TIME_SECONDS = 60;
  private static final ScheduledExecutorService ourTimer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "TimedReference");
    t.setDaemon(true);
    return t;
  });

  private T myObject;
  private long myLastUse;

  public TimedReference(Object parentDisposable) {
  }

  public synchronized T get() {
    myLastUse = System.currentTimeMillis();
    return myObject;
  }

  public synchronized void set(T object) {
    myObject = object;
    myLastUse = System.currentTimeMillis();
    if (object != null) schedule();
  }

  private void schedule() {
    ourTimer.schedule(() -> {
      synchronized (TimedReference.this) {
        if (myObject == null) return;
        if (System.currentTimeMillis() - myLastUse >= SERVE_TIME_SECONDS * 1000L) myObject = null;
        else schedule();
      }
    }, SERVE_TIME_SECONDS, TimeUnit.SECONDS);
  }

  public synchronized boolean isLocked() {
    return false;
  }

  public void dispose() {
    set(null);
  }
}
