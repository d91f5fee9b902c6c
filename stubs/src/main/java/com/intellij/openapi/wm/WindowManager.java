// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.WindowManagerImpl;
import org.jetbrains.annotations.Nullable;

import javax.swing.JFrame;

public abstract class WindowManager {
  public static WindowManager getInstance() {
    return WindowManagerImpl.getInstanceImpl();
  }

  @Nullable
  public abstract StatusBar getStatusBar(Project project);

  @Nullable
  public abstract IdeFrame getIdeFrame(@Nullable Project project);

  /** The project's window, once it is shown. */
  @Nullable
  public abstract JFrame getFrame(@Nullable Project project);
}
