// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.progress.ProgressIndicator;

/** A progress that hands its changes (texts, fraction, start, stop, cancel) on to delegates too. */
public interface ProgressIndicatorEx extends ProgressIndicator {
  void addStateDelegate(ProgressIndicatorEx delegate);
}
