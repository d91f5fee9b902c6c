// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.FileElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.*;

/** A document is committed when its file's tree has its text; a commit reads the tree anew. */
public class PsiDocumentManagerImpl extends PsiDocumentManager {
  private static final Map<Project, PsiDocumentManagerImpl> ourInstances = new WeakHashMap<>();

  private final Project myProject;
  /** The documents whose files' trees were made, to commit them all. */
  private final Map<Document, WeakReference<PsiFile>> myFiles = Collections.synchronizedMap(new WeakHashMap<>());

  private PsiDocumentManagerImpl(Project project) {
    myProject = project;
  }

  @NotNull
  public static PsiDocumentManagerImpl getInstanceImpl(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, PsiDocumentManagerImpl::new);
    }
  }

  @Nullable
  @Override
  public PsiFile getPsiFile(@NotNull Document document) {
    PsiFile file = remembered(document);
    if (file != null && file.isValid()) return file;
    VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
    file = virtualFile == null ? null : PsiManagerImpl.getInstanceImpl(myProject).findFile(virtualFile);
    if (file != null) rememberFile(document, file);
    return file;
  }

  @Nullable
  @Override
  public PsiFile getCachedPsiFile(@NotNull Document document) {
    PsiFile file = remembered(document);
    if (file != null && file.isValid()) return file;
    VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
    return virtualFile == null ? null : PsiManagerImpl.getInstanceImpl(myProject).getCachedFile(virtualFile);
  }

  @Nullable
  @Override
  public Document getDocument(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) virtualFile = file.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    if (document != null) rememberFile(document, file);
    return document;
  }

  /** A file whose tree was read from a document: commits of all documents include it. */
  public void rememberFile(@NotNull Document document, @NotNull PsiFile file) {
    myFiles.put(document, new WeakReference<>(file));
  }

  @Nullable
  private PsiFile remembered(@NotNull Document document) {
    WeakReference<PsiFile> reference = myFiles.get(document);
    return reference == null ? null : reference.get();
  }

  @Override
  public void commitDocument(@NotNull Document document) {
    PsiFile file = getCachedPsiFile(document);
    if (!(file instanceof PsiFileImpl)) return;
    FileElement tree = ((PsiFileImpl)file).getTreeElementIfParsed();
    if (tree == null) return;
    String text = document.getText();
    if (!tree.getText().equals(text)) ((PsiFileImpl)file).reparse(text);
  }

  @Override
  public void commitAllDocuments() {
    List<Document> documents;
    synchronized (myFiles) {
      documents = new ArrayList<>(myFiles.keySet());
    }
    for (Document document : documents) commitDocument(document);
  }

  @Override
  public boolean isCommitted(@NotNull Document document) {
    PsiFile file = getCachedPsiFile(document);
    // Committed here means only that the parsed tree's text equals the document's text, so a file
    // not yet parsed or not a PsiFileImpl always counts as committed; the platform instead tracks
    // the documents changed since their last commit.
    if (!(file instanceof PsiFileImpl)) return true;
    FileElement tree = ((PsiFileImpl)file).getTreeElementIfParsed();
    return tree == null || tree.getText().equals(document.getText());
  }

  @Override
  public boolean hasUncommitedDocuments() {
    List<Document> documents;
    synchronized (myFiles) {
      documents = new ArrayList<>(myFiles.keySet());
    }
    for (Document document : documents) {
      if (!isCommitted(document)) return true;
    }
    return false;
  }

  @Override
  public void doPostponedOperationsAndUnblockDocument(@NotNull Document document) {
    // This stub commits the document here, while the platform only runs postponed formatting
    // operations and unblocks the document, without committing it.
    commitDocument(document);
  }
}
