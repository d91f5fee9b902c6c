// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.console;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/** A language console as a console view: what is printed goes to its history. */
public class LanguageConsoleViewImpl implements LanguageConsoleView {
  private final LanguageConsoleImpl myConsole;

  public LanguageConsoleViewImpl(@NotNull LanguageConsoleImpl console) {
    myConsole = console;
    Disposer.register(this, console);
  }

  @NotNull
  @Override
  public LanguageConsoleImpl getConsole() {
    return myConsole;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    myConsole.printToHistory(text, contentType.getAttributes());
  }

  @Override
  public void clear() {
    myConsole.clearHistory();
  }

  @Override
  public void scrollTo(int offset) {
    myConsole.getHistoryViewer().getCaretModel().moveToOffset(offset);
    myConsole.getHistoryViewer().getScrollingModel().scrollToCaret(com.intellij.openapi.editor.ScrollType.MAKE_VISIBLE);
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        // In the platform this class extends ConsoleViewImpl and shares its output handling, but
        // here the process's system messages print as normal output rather than as system output.
        print(event.getText(), outputType == ProcessOutputTypes.STDERR ? ConsoleViewContentType.ERROR_OUTPUT : ConsoleViewContentType.NORMAL_OUTPUT);
      }
    });
  }

  @Override
  public int getContentSize() {
    return myConsole.getHistoryLength();
  }

  @NotNull
  @Override
  public AnAction[] createConsoleActions() {
    return AnAction.EMPTY_ARRAY;
  }

  @Override
  public JComponent getComponent() {
    return myConsole.getComponent();
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return myConsole.isConsoleEditorEnabled() ? myConsole.getConsoleEditor().getContentComponent() : myConsole.getHistoryViewer().getContentComponent();
  }

  @Override
  public void dispose() {
  }
}
