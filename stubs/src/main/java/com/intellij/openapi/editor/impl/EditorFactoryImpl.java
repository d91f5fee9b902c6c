// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Makes editors (coloured by the file type's syntax highlighter when there is one) and tracks them until released. */
public class EditorFactoryImpl extends EditorFactory {
  private static final EditorFactoryImpl ourInstance = new EditorFactoryImpl();

  private final List<Editor> myEditors = new CopyOnWriteArrayList<>();
  private final List<EditorFactoryListener> myListeners = new CopyOnWriteArrayList<>();

  public static EditorFactoryImpl getInstanceImpl() {
    return ourInstance;
  }

  @NotNull
  @Override
  public Document createDocument(@NotNull CharSequence text) {
    return new DocumentImpl(text);
  }

  @Override
  public Editor createEditor(@NotNull Document document) {
    return createEditor(document, null);
  }

  @Override
  public Editor createEditor(@NotNull Document document, @Nullable Project project) {
    return create(document, project, null, false);
  }

  @Override
  public Editor createEditor(@NotNull Document document, @Nullable Project project, @Nullable FileType fileType, boolean isViewer) {
    return create(document, project, fileType, isViewer);
  }

  @Override
  public Editor createViewer(@NotNull Document document) {
    return createViewer(document, null);
  }

  @Override
  public Editor createViewer(@NotNull Document document, @Nullable Project project) {
    return create(document, project, null, true);
  }

  private Editor create(Document document, Project project, FileType fileType, boolean viewer) {
    EditorImpl editor = new EditorImpl(document, project, viewer);
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    if (fileType == null && file != null) fileType = file.getFileType();
    SyntaxHighlighter highlighter = fileType == null ? null : SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, file);
    if (highlighter != null) editor.setHighlighter(new LexerEditorHighlighter(highlighter, editor.getColorsScheme()));
    myEditors.add(editor);
    EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
    for (EditorFactoryListener listener : myListeners) listener.editorCreated(event);
    return editor;
  }

  @Override
  public void releaseEditor(@NotNull Editor editor) {
    // An editor that is not in the list, never made here or already released, is skipped without
    // any error in this stub, unlike the platform's factory, which reports a second release of an
    // editor as an error.
    if (!myEditors.remove(editor)) return;
    EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
    for (EditorFactoryListener listener : myListeners) listener.editorReleased(event);
    if (editor instanceof EditorImpl) ((EditorImpl)editor).release();
  }

  @NotNull
  @Override
  public Editor[] getEditors(@NotNull Document document) {
    return getEditors(document, null);
  }

  /** The editors of the document (of the project too, when one is given). */
  @NotNull
  @Override
  public Editor[] getEditors(@NotNull Document document, @Nullable Project project) {
    List<Editor> result = new ArrayList<>();
    for (Editor editor : myEditors) {
      if (editor.getDocument() == document && (project == null || project == editor.getProject())) result.add(editor);
    }
    return result.toArray(new Editor[0]);
  }

  @NotNull
  @Override
  public Editor[] getAllEditors() {
    return myEditors.toArray(new Editor[0]);
  }

  @Override
  public void addEditorFactoryListener(@NotNull EditorFactoryListener listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public void refreshAllEditors() {
    // Only a repaint happens here; the platform's factory also makes each editor read its settings
    // again before repainting.
    for (Editor editor : myEditors) editor.getContentComponent().repaint();
  }
}
