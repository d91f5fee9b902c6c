// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
