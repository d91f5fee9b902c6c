// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.*;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.FocusChangeListener;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import javax.swing.border.Border;
import java.awt.*;

/**
 * An editor of an injected fragment: the host editor seen through the fragment's document window.
 * Caret and selection offsets are the fragment's; the components, colours and markup are the host's.
 */
public class EditorWindow extends UserDataHolderBase implements EditorEx {
  private final DocumentWindowImpl myDocumentWindow;
  private final EditorImpl myDelegate;
  private final PsiFile myInjectedFile;

  private EditorWindow(DocumentWindowImpl documentWindow, EditorImpl delegate, PsiFile injectedFile) {
    myDocumentWindow = documentWindow;
    myDelegate = delegate;
    myInjectedFile = injectedFile;
  }

  @NotNull
  public static EditorWindow create(@NotNull DocumentWindowImpl documentWindow, @NotNull EditorImpl editor, @NotNull PsiFile injectedFile) {
    // This stub makes a new window on each call, whereas the platform reuses a still-valid window
    // already made for the same document window and host editor, so identity checks between two
    // results can differ.
    return new EditorWindow(documentWindow, editor, injectedFile);
  }

  @NotNull
  public EditorImpl getDelegate() {
    return myDelegate;
  }

  @NotNull
  public PsiFile getInjectedFile() {
    return myInjectedFile;
  }

  @NotNull
  public DocumentWindowImpl getDocumentWindow() {
    return myDocumentWindow;
  }

  @NotNull
  @Override
  public Document getDocument() {
    return myDocumentWindow;
  }

  @Nullable
  @Override
  public Project getProject() {
    return myDelegate.getProject();
  }

  @Override
  public boolean isViewer() {
    return myDelegate.isViewer();
  }

  @Override
  public boolean isOneLineMode() {
    return myDelegate.isOneLineMode();
  }

  @Override
  public boolean isDisposed() {
    return myDelegate.isDisposed() || !myDocumentWindow.isValid();
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myDelegate.getComponent();
  }

  @NotNull
  @Override
  public JComponent getContentComponent() {
    return myDelegate.getContentComponent();
  }

  @NotNull
  @Override
  public CaretModel getCaretModel() {
    CaretModel host = myDelegate.getCaretModel();
    // A new wrapper is built on every call, so two calls never return the same object, whereas the
    // platform's injected editor keeps one caret model per window.
    return new CaretModel() {
      @Override
      public int getOffset() {
        return myDocumentWindow.hostToInjected(host.getOffset());
      }

      @Override
      public void moveToOffset(int offset) {
        host.moveToOffset(myDocumentWindow.injectedToHost(offset));
      }

      @Override
      public void moveToLogicalPosition(@NotNull LogicalPosition position) {
        moveToOffset(logicalPositionToOffset(position));
      }

      @NotNull
      @Override
      public LogicalPosition getLogicalPosition() {
        return offsetToLogicalPosition(getOffset());
      }

      @NotNull
      @Override
      public VisualPosition getVisualPosition() {
        return getLogicalPosition().toVisualPosition();
      }

      @Override
      public void addCaretListener(@NotNull CaretListener listener) {
        host.addCaretListener(listener);
      }

      @Override
      public void removeCaretListener(@NotNull CaretListener listener) {
        host.removeCaretListener(listener);
      }
    };
  }

  @NotNull
  @Override
  public SelectionModel getSelectionModel() {
    SelectionModel host = myDelegate.getSelectionModel();
    // As with the caret model, this stub builds a fresh wrapper on each call, whereas the platform
    // keeps one per window.
    return new SelectionModel() {
      @Override
      public int getSelectionStart() {
        return myDocumentWindow.hostToInjected(host.getSelectionStart());
      }

      @Override
      public int getSelectionEnd() {
        return myDocumentWindow.hostToInjected(host.getSelectionEnd());
      }

      @Override
      public boolean hasSelection() {
        return getSelectionStart() != getSelectionEnd();
      }

      @Nullable
      @Override
      public String getSelectedText() {
        return hasSelection() ? myDocumentWindow.getText().substring(getSelectionStart(), getSelectionEnd()) : null;
      }

      @Override
      public void setSelection(int startOffset, int endOffset) {
        host.setSelection(myDocumentWindow.injectedToHost(startOffset), myDocumentWindow.injectedToHost(endOffset));
      }

      @Override
      public void removeSelection() {
        host.removeSelection();
      }

      @Override
      public void selectLineAtCaret() {
        host.selectLineAtCaret();
      }

      @Override
      public void selectWordAtCaret(boolean honorCamelWordsSettings) {
        host.selectWordAtCaret(honorCamelWordsSettings);
      }

      @Override
      public void copySelectionToClipboard() {
        host.copySelectionToClipboard();
      }

      @Override
      public void addSelectionListener(@NotNull SelectionListener listener) {
        host.addSelectionListener(listener);
      }

      @Override
      public void removeSelectionListener(@NotNull SelectionListener listener) {
        host.removeSelectionListener(listener);
      }
    };
  }

  @NotNull
  @Override
  public ScrollingModel getScrollingModel() {
    return myDelegate.getScrollingModel();
  }

  @NotNull
  @Override
  public MarkupModel getMarkupModel() {
    // This is the host's own markup model, which takes host offsets, so highlighters for fragment
    // text need injectedToHost first; the platform's injected editor instead returns a wrapper
    // that takes fragment offsets.
    return myDelegate.getMarkupModel();
  }

  @NotNull
  @Override
  public FoldingModel getFoldingModel() {
    // This is likewise the host's folding model in host offsets, whereas the platform's injected
    // editor wraps it so that it works in fragment offsets.
    return myDelegate.getFoldingModel();
  }

  @NotNull
  @Override
  public EditorColorsScheme getColorsScheme() {
    return myDelegate.getColorsScheme();
  }

  @NotNull
  @Override
  public EditorSettings getSettings() {
    return myDelegate.getSettings();
  }

  @Override
  public void setHeaderComponent(@Nullable JComponent header) {
    myDelegate.setHeaderComponent(header);
  }

  @Nullable
  @Override
  public JComponent getHeaderComponent() {
    return myDelegate.getHeaderComponent();
  }

  @Override
  public boolean hasHeaderComponent() {
    return myDelegate.hasHeaderComponent();
  }

  @Override
  public void addEditorMouseListener(@NotNull EditorMouseListener listener) {
    myDelegate.addEditorMouseListener(listener);
  }

  @Override
  public void removeEditorMouseListener(@NotNull EditorMouseListener listener) {
    myDelegate.removeEditorMouseListener(listener);
  }

  @Override
  public int getLineHeight() {
    return myDelegate.getLineHeight();
  }

  @NotNull
  @Override
  public LogicalPosition offsetToLogicalPosition(int offset) {
    int o = Math.max(0, Math.min(offset, myDocumentWindow.getTextLength()));
    int line = myDocumentWindow.getLineNumber(o);
    return new LogicalPosition(line, o - myDocumentWindow.getLineStartOffset(line));
  }

  @Override
  public int logicalPositionToOffset(@NotNull LogicalPosition position) {
    int line = Math.max(0, Math.min(position.line, myDocumentWindow.getLineCount() - 1));
    return Math.min(myDocumentWindow.getLineStartOffset(line) + Math.max(0, position.column), myDocumentWindow.getLineEndOffset(line));
  }

  @NotNull
  @Override
  public VisualPosition offsetToVisualPosition(int offset) {
    return offsetToLogicalPosition(offset).toVisualPosition();
  }

  @NotNull
  @Override
  public Point logicalPositionToXY(@NotNull LogicalPosition position) {
    return myDelegate.logicalPositionToXY(myDelegate.offsetToLogicalPosition(myDocumentWindow.injectedToHost(logicalPositionToOffset(position))));
  }

  @NotNull
  @Override
  public Point visualPositionToXY(@NotNull VisualPosition position) {
    return logicalPositionToXY(new LogicalPosition(position.line, position.column));
  }

  @NotNull
  @Override
  public LogicalPosition xyToLogicalPosition(@NotNull Point p) {
    return offsetToLogicalPosition(myDocumentWindow.hostToInjected(myDelegate.logicalPositionToOffset(myDelegate.xyToLogicalPosition(p))));
  }

  @Override
  public void setHighlighter(@NotNull EditorHighlighter highlighter) {
    myDelegate.setHighlighter(highlighter);
  }

  @Nullable
  @Override
  public EditorHighlighter getHighlighter() {
    return myDelegate.getHighlighter();
  }

  @Override
  public void setViewer(boolean isViewer) {
    myDelegate.setViewer(isViewer);
  }

  @Override
  public void setOneLineMode(boolean oneLineMode) {
    myDelegate.setOneLineMode(oneLineMode);
  }

  @Override
  public void setRendererMode(boolean isRendererMode) {
    myDelegate.setRendererMode(isRendererMode);
  }

  @Override
  public void setEmbeddedIntoDialogWrapper(boolean b) {
    myDelegate.setEmbeddedIntoDialogWrapper(b);
  }

  @Override
  public void setPermanentHeaderComponent(@Nullable JComponent component) {
    myDelegate.setPermanentHeaderComponent(component);
  }

  @Nullable
  @Override
  public JComponent getPermanentHeaderComponent() {
    return myDelegate.getPermanentHeaderComponent();
  }

  @Override
  public void addFocusListener(@NotNull FocusChangeListener listener) {
    myDelegate.addFocusListener(listener);
  }

  @Override
  public void setPlaceholder(@Nullable CharSequence text) {
    myDelegate.setPlaceholder(text);
  }

  @Override
  public void setBackgroundColor(@Nullable Color color) {
    myDelegate.setBackgroundColor(color);
  }

  @Override
  public Color getBackgroundColor() {
    return myDelegate.getBackgroundColor();
  }

  @Override
  public void setBorder(@Nullable Border border) {
    myDelegate.setBorder(border);
  }

  @Override
  public void setColorsScheme(@NotNull EditorColorsScheme scheme) {
    myDelegate.setColorsScheme(scheme);
  }

  @NotNull
  @Override
  public EditorColorsScheme createBoundColorSchemeDelegate(@Nullable EditorColorsScheme customGlobalScheme) {
    return myDelegate.createBoundColorSchemeDelegate(customGlobalScheme);
  }

  @NotNull
  @Override
  public JScrollPane getScrollPane() {
    return myDelegate.getScrollPane();
  }

  @Override
  public void setHorizontalScrollbarVisible(boolean visible) {
    myDelegate.setHorizontalScrollbarVisible(visible);
  }

  @Override
  public void setVerticalScrollbarVisible(boolean visible) {
    myDelegate.setVerticalScrollbarVisible(visible);
  }

  @Override
  public void setCaretEnabled(boolean enabled) {
    myDelegate.setCaretEnabled(enabled);
  }

  @Nullable
  @Override
  public VirtualFile getVirtualFile() {
    return myInjectedFile.getVirtualFile();
  }

  @Override
  public void setFile(VirtualFile file) {
  }

  @Override
  public String toString() {
    return "EditorWindow of " + myDelegate;
  }
}
