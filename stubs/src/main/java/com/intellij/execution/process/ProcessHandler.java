// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Watches a running process: tells its listeners its output and its end, and stops it. */
public abstract class ProcessHandler {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myTerminated = new CountDownLatch(1);
  private volatile boolean myStartNotified;
  private volatile boolean myTerminating;
  private volatile Integer myExitCode;

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener);
  }

  public void removeProcessListener(ProcessListener listener) {
    myListeners.remove(listener);
  }

  /** Begins watching: listeners are told the start, then the output as it comes. */
  public void startNotify() {
    if (myStartNotified) return;
    myStartNotified = true;
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) listener.startNotified(event);
    doStartNotify();
  }

  protected void doStartNotify() {
  }

  public boolean isStartNotified() {
    return myStartNotified;
  }

  public void notifyTextAvailable(String text, Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : myListeners) listener.onTextAvailable(event, outputType);
  }

  /**
   * When a process ends without being stopped, the platform first tells listeners
   * processWillTerminate and then processTerminated. This stub goes straight to processTerminated.
   */
  protected void notifyProcessTerminated(int exitCode) {
    if (myExitCode != null) return;
    myExitCode = exitCode;
    ProcessEvent event = new ProcessEvent(this, exitCode);
    for (ProcessListener listener : myListeners) listener.processTerminated(event);
    myTerminated.countDown();
  }

  public void destroyProcess() {
    if (isProcessTerminated()) return;
    myTerminating = true;
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) listener.processWillTerminate(event, true);
    destroyProcessImpl();
  }

  /**
   * Unlike the platform, this stub does not send listeners processWillTerminate(event, false)
   * before detaching.
   */
  public void detachProcess() {
    if (isProcessTerminated()) return;
    myTerminating = true;
    detachProcessImpl();
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  @Nullable
  public abstract OutputStream getProcessInput();

  public boolean isProcessTerminating() {
    return myTerminating && !isProcessTerminated();
  }

  public boolean isProcessTerminated() {
    return myExitCode != null;
  }

  @Nullable
  public Integer getExitCode() {
    return myExitCode;
  }

  public void waitFor() {
    try {
      myTerminated.await();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myTerminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
