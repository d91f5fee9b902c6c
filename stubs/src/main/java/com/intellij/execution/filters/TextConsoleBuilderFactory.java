// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Makes builders of text consoles. */
public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory ourInstance = new TextConsoleBuilderFactory();

  public static TextConsoleBuilderFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public TextConsoleBuilder createBuilder(@NotNull Project project) {
    return new TextConsoleBuilder() {
      // This stub's builder starts as a viewer, whereas the platform's builder starts with the
      // viewer flag false until setViewer is called.
      private boolean myViewer = true;

      @NotNull
      @Override
      public ConsoleView getConsole() {
        return new ConsoleViewImpl(project, myViewer);
      }

      @Override
      public void setViewer(boolean isViewer) {
        myViewer = isViewer;
      }
    };
  }
}
