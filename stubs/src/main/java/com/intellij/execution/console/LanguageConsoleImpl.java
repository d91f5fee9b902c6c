// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.event.*;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;

/**
 * A console of a language: a history viewer (what was run and what came out, in colours) above an
 * input editor on the console's file. The input may instead be edited in the file's editor tab (the
 * console editor then hidden); the current editor is that tab's editor when it is open.
 */
public class LanguageConsoleImpl implements Disposable {
  private final Project myProject;
  private String myTitle;
  private final VirtualFile myVirtualFile;
  private final Document myEditorDocument;
  private final DocumentImpl myHistoryDocument = new DocumentImpl("");
  private final EditorEx myHistoryViewer;
  private final EditorEx myConsoleEditor;
  private final JPanel myPanel = new JPanel(new BorderLayout());
  private final JPanel myInputPanel = new JPanel(new BorderLayout());
  private final JLabel myPromptLabel = new JLabel();
  private String myPrompt = "> ";
  private boolean myConsoleEditorEnabled = true;
  private Runnable myUiUpdateRunnable;
  private boolean myUiUpdateQueued;
  private boolean myDisposed;

  public LanguageConsoleImpl(@NotNull Project project, @NotNull String title, @NotNull Language language) {
    this(project, title, new LightVirtualFile(title, language, ""), true);
  }

  /**
   * The initComponents flag is ignored here, so the panels and editors are always built in the
   * constructor, whereas the platform defers building the UI when it is false.
   */
  public LanguageConsoleImpl(@NotNull Project project, @NotNull String title, @NotNull VirtualFile file, boolean initComponents) {
    myProject = project;
    myTitle = title;
    myVirtualFile = file;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    myEditorDocument = document != null ? document : EditorFactory.getInstance().createDocument("");
    myHistoryDocument.setUndoEnabled(false);
    myHistoryViewer = (EditorEx)EditorFactory.getInstance().createViewer(myHistoryDocument, project);
    myConsoleEditor = (EditorEx)EditorFactory.getInstance().createEditor(myEditorDocument, project, file.getFileType(), false);
    myConsoleEditor.setFile(file);
    myPromptLabel.setText(myPrompt);
    myPromptLabel.setFont(myConsoleEditor.getColorsScheme().getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN));
    myPromptLabel.setVerticalAlignment(SwingConstants.TOP);
    myInputPanel.add(myPromptLabel, BorderLayout.WEST);
    myInputPanel.add(myConsoleEditor.getComponent(), BorderLayout.CENTER);
    myInputPanel.setPreferredSize(new Dimension(400, 90));
    myPanel.add(myHistoryViewer.getComponent(), BorderLayout.CENTER);
    myPanel.add(myInputPanel, BorderLayout.SOUTH);

    // the UI update runs after a change of the input or a move of a caret in it
    myEditorDocument.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) {
        queueUiUpdate();
      }
    }, this);
    CaretListener caretListener = new CaretListener() {
      @Override
      public void caretPositionChanged(CaretEvent e) {
        queueUiUpdate();
      }
    };
    myConsoleEditor.getCaretModel().addCaretListener(caretListener);
    for (Editor editor : EditorFactory.getInstance().getEditors(myEditorDocument)) {
      if (editor != myConsoleEditor) {
        editor.getCaretModel().addCaretListener(caretListener);
        shareKeys(editor);
      }
    }
    EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryListener() {
      @Override
      public void editorCreated(EditorFactoryEvent event) {
        if (event.getEditor().getDocument() == myEditorDocument) {
          event.getEditor().getCaretModel().addCaretListener(caretListener);
          shareKeys(event.getEditor());
        }
      }
    }, this);
  }

  /** The keys bound on the console editor (now or later) act in another editor of the input too, after its own. */
  private void shareKeys(Editor editor) {
    JComponent target = editor.getComponent();
    JComponent source = myConsoleEditor.getComponent();
    InputMap inputs = new InputMap() {
      @Override
      public Object get(KeyStroke keyStroke) {
        Object key = super.get(keyStroke);
        return key != null || myDisposed ? key : source.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(keyStroke);
      }
    };
    inputs.setParent(target.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
    target.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputs);
    ActionMap actions = new ActionMap() {
      @Override
      public Action get(Object key) {
        Action action = super.get(key);
        return action != null || myDisposed ? action : source.getActionMap().get(key);
      }
    };
    actions.setParent(target.getActionMap());
    target.setActionMap(actions);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  @NotNull
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @Nullable
  public PsiFile getFile() {
    return myVirtualFile.isValid() ? PsiManager.getInstance(myProject).findFile(myVirtualFile) : null;
  }

  @Nullable
  public Language getLanguage() {
    PsiFile file = getFile();
    return file == null ? null : file.getLanguage();
  }

  @NotNull
  public Document getEditorDocument() {
    return myEditorDocument;
  }

  @NotNull
  public EditorEx getConsoleEditor() {
    return myConsoleEditor;
  }

  @NotNull
  public EditorEx getHistoryViewer() {
    return myHistoryViewer;
  }

  /** The console editor, or (when it is hidden) the editor of the console's file tab if that is open. */
  @NotNull
  public EditorEx getCurrentEditor() {
    if (!myConsoleEditorEnabled && !myProject.isDisposed()) {
      FileEditor selected = FileEditorManager.getInstance(myProject).getSelectedEditor(myVirtualFile);
      if (selected instanceof TextEditor && ((TextEditor)selected).getEditor() instanceof EditorEx) return (EditorEx)((TextEditor)selected).getEditor();
    }
    return myConsoleEditor;
  }

  public boolean isConsoleEditorEnabled() {
    return myConsoleEditorEnabled;
  }

  public void setConsoleEditorEnabled(boolean enabled) {
    myConsoleEditorEnabled = enabled;
    myInputPanel.setVisible(enabled);
    myPanel.revalidate();
  }

  public String getPrompt() {
    return myPrompt;
  }

  public void setPrompt(@Nullable String prompt) {
    myPrompt = prompt == null ? "" : prompt;
    myPromptLabel.setText(myPrompt);
  }

  /** Replaces the input's text. */
  public void setInputText(@NotNull String text) {
    ApplicationManager.getApplication().runWriteAction(() -> myEditorDocument.setText(text));
  }

  @NotNull
  public JComponent getComponent() {
    return myPanel;
  }

  // ---- the history

  /** Adds text to the history in the given colours and shows its end. */
  public void printToHistory(@NotNull CharSequence text, @Nullable TextAttributes attributes) {
    String value = text.toString();
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> printToHistory(value, attributes));
      return;
    }
    if (myDisposed || value.isEmpty()) return;
    int start = myHistoryDocument.getTextLength();
    myHistoryDocument.insertString(start, value);
    if (attributes != null && !attributes.isEmpty()) {
      myHistoryViewer.getMarkupModel().addRangeHighlighter(start, myHistoryDocument.getTextLength(), HighlighterLayer.SYNTAX, attributes, HighlighterTargetArea.EXACT_RANGE);
    }
    scrollHistoryToEnd();
  }

  /** Copies a range of an editor's text into the history, after the prompt; returns the text. */
  public String addToHistory(@NotNull TextRange textRange, @NotNull EditorEx editor, boolean preserveMarkup) {
    // The preserveMarkup flag is ignored here, and the copied text always takes the user-input
    // colours, whereas the platform copies the source editor's highlighting into the history when
    // it is true.
    Document document = editor.getDocument();
    int end = Math.min(textRange.getEndOffset(), document.getTextLength());
    int start = Math.min(textRange.getStartOffset(), end);
    String text = document.getText(new TextRange(start, end));
    printToHistory(myPrompt, ConsoleViewContentType.SYSTEM_OUTPUT.getAttributes());
    printToHistory(text.endsWith("\n") ? text : text + "\n", ConsoleViewContentType.USER_INPUT.getAttributes());
    return text;
  }

  public void clearHistory() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::clearHistory);
      return;
    }
    myHistoryViewer.getMarkupModel().removeAllHighlighters();
    myHistoryDocument.setText("");
  }

  public int getHistoryLength() {
    return myHistoryDocument.getTextLength();
  }

  public void scrollHistoryToEnd() {
    myHistoryViewer.getCaretModel().moveToOffset(myHistoryDocument.getTextLength());
    myHistoryViewer.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
  }

  // ---- UI updates

  /** Runs after each change of the input text or caret (and at once on flushAllUiUpdates). */
  public void setUiUpdateRunnable(@Nullable Runnable runnable) {
    myUiUpdateRunnable = runnable;
  }

  private void queueUiUpdate() {
    if (myUiUpdateRunnable == null || myUiUpdateQueued) return;
    myUiUpdateQueued = true;
    SwingUtilities.invokeLater(() -> {
      if (myUiUpdateQueued) flushAllUiUpdates();
    });
  }

  public void flushAllUiUpdates() {
    myUiUpdateQueued = false;
    if (myUiUpdateRunnable != null && !myDisposed) myUiUpdateRunnable.run();
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    EditorFactory.getInstance().releaseEditor(myConsoleEditor);
    EditorFactory.getInstance().releaseEditor(myHistoryViewer);
  }

  @Override
  public String toString() {
    return "LanguageConsole " + myTitle;
  }
}
