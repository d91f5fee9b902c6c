// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

/** Told before and after any action runs. */
public interface AnActionListener {
  default void beforeActionPerformed(AnAction action, DataContext dataContext, AnActionEvent event) {
  }

  default void afterActionPerformed(AnAction action, DataContext dataContext, AnActionEvent event) {
  }

  default void beforeEditorTyping(char c, DataContext dataContext) {
  }

  class Adapter implements AnActionListener {
  }
}
