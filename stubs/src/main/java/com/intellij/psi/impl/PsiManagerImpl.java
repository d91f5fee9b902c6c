// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.impl.file.PsiDirectoryImpl;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;
import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** The one tree manager of a project: one file element per virtual file, kept while the file is valid. */
public class PsiManagerImpl extends PsiManager implements PsiModificationTracker {
  private static final Map<Project, PsiManagerImpl> ourInstances = new WeakHashMap<>();
  /** Counts tree changes everywhere; cached values depending on trees compare against it. */
  private static final AtomicLong ourModificationCount = new AtomicLong();

  private final Project myProject;
  private final Map<VirtualFile, PsiFile> myFiles = new WeakHashMap<>();
  /** Files made from text: kept only while somebody holds them. */
  private final Map<VirtualFile, WeakReference<PsiFile>> myLightFiles = new WeakHashMap<>();
  private final Map<VirtualFile, PsiDirectory> myDirectories = new WeakHashMap<>();
  private final List<PsiTreeChangeListener> myListeners = new CopyOnWriteArrayList<>();

  private PsiManagerImpl(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static PsiManagerImpl getInstanceImpl(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, PsiManagerImpl::new);
    }
  }

  public static long getGlobalModificationCount() {
    return ourModificationCount.get();
  }

  /** Called on every change of any tree. */
  public static void incGlobalModificationCount() {
    ourModificationCount.incrementAndGet();
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @Nullable
  @Override
  public synchronized PsiFile findFile(@NotNull VirtualFile file) {
    if (file.isDirectory() || !file.isValid()) return null;
    WeakReference<PsiFile> light = myLightFiles.get(file);
    if (light != null && light.get() != null) return light.get();
    PsiFile psiFile = myFiles.get(file);
    if (psiFile == null || !psiFile.isValid()) {
      psiFile = createFile(new SingleRootFileViewProvider(this, file, true));
      if (psiFile == null) return null;
      myFiles.put(file, psiFile);
    }
    return psiFile;
  }

  /** Files made from text are found again through their virtual files too. */
  public synchronized void registerFile(@NotNull VirtualFile file, @NotNull PsiFile psiFile) {
    myLightFiles.put(file, new WeakReference<>(psiFile));
  }

  @Nullable
  public synchronized PsiFile getCachedFile(@NotNull VirtualFile file) {
    WeakReference<PsiFile> light = myLightFiles.get(file);
    if (light != null && light.get() != null) return light.get();
    return myFiles.get(file);
  }

  /** A file of the view provider's language: its parser definition's file, else a plain-text file. */
  @Nullable
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    FileType type = viewProvider.getVirtualFile().getFileType();
    Language language = viewProvider.getBaseLanguage();
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
    if (definition != null) return definition.createFile(viewProvider);
    // A binary file with no parser definition gets no element in this stub, so findFile gives null
    // for it; the platform gives such a file a binary-file element instead.
    if (type.isBinary()) return null;
    return new PsiPlainTextFileImpl(viewProvider);
  }

  @Nullable
  @Override
  public synchronized PsiDirectory findDirectory(@NotNull VirtualFile file) {
    if (!file.isDirectory() || !file.isValid()) return null;
    return myDirectories.computeIfAbsent(file, f -> new PsiDirectoryImpl(this, f));
  }

  @Override
  public boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    if (element1 == element2) return true;
    // Only identity and equals count in this stub; the platform also treats the pair as equivalent
    // when either element's isEquivalentTo accepts the other.
    return element1 != null && element1.equals(element2);
  }

  @Override
  public void addPsiTreeChangeListener(@NotNull PsiTreeChangeListener listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public void removePsiTreeChangeListener(@NotNull PsiTreeChangeListener listener) {
    myListeners.remove(listener);
  }

  /** Tells the listeners that something under a parent of a file changed. */
  public void childrenChanged(@NotNull PsiFile file, @Nullable PsiElement parent) {
    incGlobalModificationCount();
    PsiTreeChangeEvent event = new PsiTreeChangeEvent(this, file, parent == null ? file : parent, null);
    for (PsiTreeChangeListener listener : myListeners) listener.childrenChanged(event);
  }

  @Override
  public void dropResolveCaches() {
    incGlobalModificationCount();
  }

  @NotNull
  @Override
  public PsiModificationTracker getModificationTracker() {
    return this;
  }

  /**
   * This count is static and so shared by every project in this stub: a tree change in one project
   * also moves the count that another project's cached values compare against, where the platform
   * keeps one tracker per project.
   */
  @Override
  public long getModificationCount() {
    return getGlobalModificationCount();
  }
}
