// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import host.StatusBarImpl;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.Frame;
import java.awt.Window;

/** Finds a project's status bar and its window (the frame that holds the status bar). */
public class WindowManagerImpl extends WindowManager {
  private static final WindowManagerImpl ourInstance = new WindowManagerImpl();

  public static WindowManagerImpl getInstanceImpl() {
    return ourInstance;
  }

  @Nullable
  @Override
  public StatusBar getStatusBar(Project project) {
    return project == null || project.isDisposed() ? null : StatusBarImpl.getInstance(project);
  }

  @Nullable
  @Override
  public IdeFrame getIdeFrame(@Nullable Project project) {
    if (project == null || project.isDisposed()) return null;
    StatusBarImpl statusBar = StatusBarImpl.getInstance(project);
    return new IdeFrame() {
      @Override
      public StatusBar getStatusBar() {
        return statusBar;
      }

      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public JComponent getComponent() {
        JFrame frame = getFrame(project);
        return frame == null ? statusBar.getComponent() : frame.getRootPane();
      }
    };
  }

  @Nullable
  @Override
  public JFrame getFrame(@Nullable Project project) {
    if (project == null || project.isDisposed()) return null;
    Window window = SwingUtilities.getWindowAncestor(StatusBarImpl.getInstance(project).getComponent());
    if (window instanceof JFrame) return (JFrame)window;
    // When the status bar has no frame ancestor, this stub takes the first visible frame whose
    // title starts with the project name; the platform does not look frames up by title.
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof JFrame && frame.isVisible() && frame.getTitle().startsWith(project.getName())) return (JFrame)frame;
    }
    return null;
  }
}
