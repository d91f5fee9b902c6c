// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.ToolWindowId;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/** The Run executor: its consoles go to the Run tool window. */
public class DefaultRunExecutor extends Executor {
  public static final String EXECUTOR_ID = ToolWindowId.RUN;
  private static final DefaultRunExecutor ourInstance = new DefaultRunExecutor();

  public static Executor getRunExecutorInstance() {
    return ourInstance;
  }

  @NotNull
  @Override
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getToolWindowId() {
    return ToolWindowId.RUN;
  }

  @Override
  public Icon getIcon() {
    return new IconLoader.Blank(16, 16);
  }

  @Override
  public Icon getToolWindowIcon() {
    return getIcon();
  }

  @Override
  public String getActionName() {
    return "Run";
  }

  @Override
  public String getStartActionText() {
    return "Run";
  }

  @Override
  public String getDescription() {
    return "Run selected configuration";
  }
}
