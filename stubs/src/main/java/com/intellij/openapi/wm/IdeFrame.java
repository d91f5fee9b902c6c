// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

/** The window of a project, as the plug-in sees it. */
public interface IdeFrame {
  StatusBar getStatusBar();

  Project getProject();

  JComponent getComponent();
}
