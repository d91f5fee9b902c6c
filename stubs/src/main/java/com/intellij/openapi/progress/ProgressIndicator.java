// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ModalityState;

/** The progress of one running task: texts, fraction, and cancellation. */
public interface ProgressIndicator {
  void start();

  void stop();

  boolean isRunning();

  void cancel();

  boolean isCanceled();

  void setText(String text);

  String getText();

  void setText2(String text);

  String getText2();

  double getFraction();

  void setFraction(double fraction);

  void pushState();

  void popState();

  boolean isModal();

  ModalityState getModalityState();

  boolean isIndeterminate();

  void setIndeterminate(boolean indeterminate);

  /** Throws ProcessCanceledException once the progress is cancelled. */
  void checkCanceled() throws ProcessCanceledException;
}
