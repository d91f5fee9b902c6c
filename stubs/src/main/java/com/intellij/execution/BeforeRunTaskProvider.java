// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.Nullable;

/** Makes the before-run tasks of one kind (stepsBeforeRunProvider extensions). */
public abstract class BeforeRunTaskProvider<T extends BeforeRunTask> {
  public static final ExtensionPointName<BeforeRunTaskProvider<BeforeRunTask>> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.stepsBeforeRunProvider");

  public abstract Key<T> getId();

  public abstract String getName();

  /** The task a configuration gets of this kind, or null. */
  @Nullable
  public abstract T createTask(RunConfiguration runConfiguration);
}
