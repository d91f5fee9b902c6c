// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A progress that keeps its state, and hands every change on to its state delegates. */
public class ProgressIndicatorBase implements ProgressIndicatorEx {
  private volatile String myText = "";
  private volatile String myText2 = "";
  private volatile double myFraction;
  private volatile boolean myIndeterminate = true;
  private volatile boolean myRunning;
  private volatile boolean myCanceled;
  private boolean myModal;
  private final List<Object[]> myStateStack = new ArrayList<>();
  private final List<ProgressIndicatorEx> myDelegates = new CopyOnWriteArrayList<>();

  public ProgressIndicatorBase() {
  }

  /**
   * The platform's one-argument constructor takes whether the indicator may be restarted, and
   * modality comes from setModalityProgress instead; here the flag only sets what isModal returns.
   */
  public ProgressIndicatorBase(boolean modal) {
    myModal = modal;
  }

  @Override
  public void addStateDelegate(ProgressIndicatorEx delegate) {
    myDelegates.add(delegate);
  }

  @Override
  public void start() {
    // The platform reports an error when a running indicator is started again; this stub just
    // restarts it and clears any cancellation.
    myRunning = true;
    myCanceled = false;
    for (ProgressIndicatorEx d : myDelegates) d.start();
  }

  @Override
  public void stop() {
    myRunning = false;
    for (ProgressIndicatorEx d : myDelegates) d.stop();
  }

  @Override
  public boolean isRunning() {
    return myRunning;
  }

  @Override
  public void cancel() {
    myCanceled = true;
    for (ProgressIndicatorEx d : myDelegates) d.cancel();
  }

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  @Override
  public void setText(String text) {
    myText = text == null ? "" : text;
    for (ProgressIndicatorEx d : myDelegates) d.setText(text);
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public void setText2(String text) {
    myText2 = text == null ? "" : text;
    for (ProgressIndicatorEx d : myDelegates) d.setText2(text);
  }

  @Override
  public String getText2() {
    return myText2;
  }

  @Override
  public double getFraction() {
    return myFraction;
  }

  @Override
  public void setFraction(double fraction) {
    myFraction = fraction;
    for (ProgressIndicatorEx d : myDelegates) d.setFraction(fraction);
  }

  @Override
  public synchronized void pushState() {
    myStateStack.add(new Object[]{myText, myText2, myFraction, myIndeterminate});
  }

  @Override
  public synchronized void popState() {
    if (myStateStack.isEmpty()) return;
    Object[] state = myStateStack.remove(myStateStack.size() - 1);
    setText((String)state[0]);
    setText2((String)state[1]);
    setFraction((Double)state[2]);
    setIndeterminate((Boolean)state[3]);
  }

  @Override
  public boolean isModal() {
    return myModal;
  }

  @Override
  public ModalityState getModalityState() {
    // Fixed at non-modal, even for an indicator built as modal; the platform returns the state
    // that setModalityProgress set.
    return ModalityState.NON_MODAL;
  }

  @Override
  public boolean isIndeterminate() {
    return myIndeterminate;
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
    myIndeterminate = indeterminate;
    for (ProgressIndicatorEx d : myDelegates) d.setIndeterminate(indeterminate);
  }

  @Override
  public void checkCanceled() {
    if (myCanceled) throw new ProcessCanceledException();
  }
}
