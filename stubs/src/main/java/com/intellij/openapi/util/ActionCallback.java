// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an asynchronous action: done or rejected once; runnables wait for it. */
public class ActionCallback {
  private final List<Runnable> myDone = new ArrayList<>();
  private final List<Runnable> myRejected = new ArrayList<>();
  private int myState; // 0 pending, 1 done, 2 rejected

  public ActionCallback() {
  }

  public static class Done extends ActionCallback {
    public Done() {
      setDone();
    }
  }

  public static class Rejected extends ActionCallback {
    public Rejected() {
      setRejected();
    }
  }

  public void setDone() {
    fire(1);
  }

  public void setRejected() {
    fire(2);
  }

  private void fire(int state) {
    List<Runnable> toRun;
    synchronized (this) {
      if (myState != 0) return;
      myState = state;
      toRun = new ArrayList<>(state == 1 ? myDone : myRejected);
      myDone.clear();
      myRejected.clear();
    }
    for (Runnable r : toRun) r.run();
  }

  public synchronized boolean isDone() {
    return myState == 1;
  }

  public synchronized boolean isRejected() {
    return myState == 2;
  }

  public synchronized boolean isProcessed() {
    return myState != 0;
  }

  public ActionCallback doWhenDone(Runnable runnable) {
    boolean now;
    synchronized (this) {
      now = myState == 1;
      if (myState == 0) myDone.add(runnable);
    }
    if (now) runnable.run();
    return this;
  }

  public ActionCallback doWhenRejected(Runnable runnable) {
    boolean now;
    synchronized (this) {
      now = myState == 2;
      if (myState == 0) myRejected.add(runnable);
    }
    if (now) runnable.run();
    return this;
  }

  public ActionCallback doWhenProcessed(Runnable runnable) {
    doWhenDone(runnable);
    doWhenRejected(runnable);
    return this;
  }

  /** Passes this callback's outcome on to another one. */
  public ActionCallback notify(final ActionCallback child) {
    doWhenDone(child::setDone);
    doWhenRejected(child::setRejected);
    return this;
  }

  public ActionCallback notifyWhenDone(ActionCallback child) {
    return doWhenDone(child::setDone);
  }

  public Runnable createSetDoneRunnable() {
    return this::setDone;
  }

  @Override
  public synchronized String toString() {
    return "ActionCallback " + (myState == 0 ? "pending" : myState == 1 ? "done" : "rejected");
  }
}
