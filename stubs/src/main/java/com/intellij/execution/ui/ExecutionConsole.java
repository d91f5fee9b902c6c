// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusableComponent();
}
