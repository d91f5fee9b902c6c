// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.impl;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Output text in a read-only editor: each kind in its colours; it follows the end while the caret is there. */
public class ConsoleViewImpl implements ConsoleView {
  private final Project myProject;
  private final DocumentImpl myDocument = new DocumentImpl("");
  private final EditorEx myEditor;
  private boolean myDisposed;

  /**
   * The viewer flag is ignored here, so the editor is always a read-only viewer, whereas the
   * platform's console accepts typed input when the flag is false.
   */
  public ConsoleViewImpl(Project project, boolean viewer) {
    myProject = project;
    myDocument.setUndoEnabled(false);
    myEditor = (EditorEx)EditorFactory.getInstance().createViewer(myDocument, project);
  }

  public EditorEx getEditor() {
    return myEditor;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    // This stub puts text into the document at once on the event thread, whereas the platform's
    // console buffers printed output and flushes it in batches.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> print(text, contentType));
      return;
    }
    if (myDisposed || text.isEmpty()) return;
    boolean atEnd = myEditor.getCaretModel().getOffset() >= myDocument.getTextLength();
    int start = myDocument.getTextLength();
    myDocument.insertString(start, text);
    TextAttributes attributes = contentType.getAttributes();
    if (!attributes.isEmpty()) {
      myEditor.getMarkupModel().addRangeHighlighter(start, myDocument.getTextLength(), HighlighterLayer.SYNTAX, attributes, HighlighterTargetArea.EXACT_RANGE);
    }
    if (atEnd) scrollToEnd();
  }

  @Override
  public void clear() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::clear);
      return;
    }
    myEditor.getMarkupModel().removeAllHighlighters();
    myDocument.setText("");
  }

  @Override
  public void scrollTo(int offset) {
    myEditor.getCaretModel().moveToOffset(offset);
    myEditor.getScrollingModel().scrollToCaret(com.intellij.openapi.editor.ScrollType.MAKE_VISIBLE);
  }

  public void scrollToEnd() {
    scrollTo(myDocument.getTextLength());
  }

  /** Prints the process's output: standard error as errors, the host's messages as system output. */
  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        ConsoleViewContentType type = outputType == ProcessOutputTypes.STDERR ? ConsoleViewContentType.ERROR_OUTPUT
                                      : outputType == ProcessOutputTypes.SYSTEM ? ConsoleViewContentType.SYSTEM_OUTPUT
                                      : ConsoleViewContentType.NORMAL_OUTPUT;
        print(event.getText(), type);
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        // This stub's listener prints the exit-code line itself, whereas in the platform that
        // message comes from a separate terminated-process listener attached to the handler, not
        // from the console.
        print("\nProcess finished with exit code " + event.getExitCode() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      }
    });
  }

  @Override
  public int getContentSize() {
    return myDocument.getTextLength();
  }

  /** Clearing the output. */
  @NotNull
  @Override
  public AnAction[] createConsoleActions() {
    return new AnAction[]{new AnAction("Clear All") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        clear();
      }
    }};
  }

  public Document getDocument() {
    return myDocument;
  }

  @Override
  public JComponent getComponent() {
    return myEditor.getComponent();
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return myEditor.getContentComponent();
  }

  @Override
  public void dispose() {
    myDisposed = true;
    EditorFactory.getInstance().releaseEditor(myEditor);
  }
}
