// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

/** What the host's Copy action asks, through the data context. */
public interface CopyProvider {
  void performCopy(DataContext dataContext);

  boolean isCopyEnabled(DataContext dataContext);

  boolean isCopyVisible(DataContext dataContext);
}
