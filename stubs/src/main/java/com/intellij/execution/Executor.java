// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/** A way of running (Run, Debug...): its id, its texts and the tool window its consoles go to. */
public abstract class Executor {
  @NotNull
  public abstract String getId();

  @NotNull
  public abstract String getToolWindowId();

  public abstract Icon getIcon();

  public abstract Icon getToolWindowIcon();

  public abstract String getActionName();

  public abstract String getStartActionText();

  public abstract String getDescription();

  @Override
  public String toString() {
    return getId();
  }
}
