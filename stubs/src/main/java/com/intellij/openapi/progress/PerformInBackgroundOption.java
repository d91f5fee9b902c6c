// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.progress;

/** Whether a background task starts in the background (the stand-in always runs them there). */
public interface PerformInBackgroundOption {
  PerformInBackgroundOption ALWAYS_BACKGROUND = new PerformInBackgroundOption() {
    @Override
    public boolean shouldStartInBackground() {
      return true;
    }

    @Override
    public void processSentToBackground() {
    }
  };

  PerformInBackgroundOption DEAF = new PerformInBackgroundOption() {
    @Override
    public boolean shouldStartInBackground() {
      return false;
    }

    @Override
    public void processSentToBackground() {
    }
  };

  boolean shouldStartInBackground();

  void processSentToBackground();
}
