// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.DocumentReferenceProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.ui.components.JBLoadingPanel;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;

/** A file's text in an editor (inside a loading panel, which callers start while they reload the text). */
public class TextEditorImpl extends UserDataHolderBase implements TextEditor, DocumentReferenceProvider {
  private final Project myProject;
  private final VirtualFile myFile;
  private final Editor myEditor;
  private final JBLoadingPanel myComponent;

  public TextEditorImpl(@NotNull Project project, @NotNull VirtualFile file, Document document) {
    myProject = project;
    myFile = file;
    Document text = document != null ? document : EditorFactory.getInstance().createDocument("");
    myEditor = EditorFactory.getInstance().createEditor(text, project, file.getFileType(), false);
    ((EditorEx)myEditor).setFile(file);
    DaemonCodeAnalyzerImpl.editorChanged(myEditor);
    myComponent = new JBLoadingPanel(new BorderLayout(), this);
    myComponent.add(myEditor.getComponent(), BorderLayout.CENTER);
  }

  @NotNull
  @Override
  public Editor getEditor() {
    return myEditor;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myEditor.getContentComponent();
  }

  @NotNull
  @Override
  public String getName() {
    return "Text";
  }

  @Override
  public boolean isModified() {
    return FileDocumentManager.getInstance().isDocumentUnsaved(myEditor.getDocument());
  }

  @Override
  public boolean isValid() {
    return myFile.isValid();
  }

  @Override
  public void selectNotify() {
  }

  @Override
  public void deselectNotify() {
  }

  /**
   * Listeners are ignored here, so no property change, such as the modified state, ever reaches
   * them; the IntelliJ Platform's text editor fires such changes.
   */
  @Override
  public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }

  @Override
  public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }

  @Override
  public boolean canNavigateTo(@NotNull Navigatable navigatable) {
    return navigatable instanceof OpenFileDescriptor && myFile.equals(((OpenFileDescriptor)navigatable).getFile());
  }

  @Override
  public void navigateTo(@NotNull Navigatable navigatable) {
    if (navigatable instanceof OpenFileDescriptor) ((OpenFileDescriptor)navigatable).navigateIn(myEditor);
  }

  /** Undo in this editor covers its document. */
  @Override
  public Collection<DocumentReference> getDocumentReferences() {
    return Collections.singletonList(DocumentReferenceManager.getInstance().create(myEditor.getDocument()));
  }

  @Override
  public void dispose() {
    EditorFactory.getInstance().releaseEditor(myEditor);
  }

  @Override
  public String toString() {
    return "TextEditor[" + myFile.getName() + "]";
  }
}
