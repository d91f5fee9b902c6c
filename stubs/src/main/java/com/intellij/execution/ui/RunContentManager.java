// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

/** Shows runs in the executors' tool windows. */
public interface RunContentManager {
  void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor);

  boolean removeRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor);
}
