// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiManagerImpl;
import org.jetbrains.annotations.NotNull;

/** Keeps the value with a stamp of each dependency taken when it was computed. */
class CachedValueImpl<T> implements CachedValue<T> {
  private final CachedValueProvider<T> myProvider;
  private CachedValueProvider.Result<T> myResult;
  private long[] myStamps;

  CachedValueImpl(@NotNull CachedValueProvider<T> provider) {
    myProvider = provider;
  }

  @Override
  public synchronized T getValue() {
    if (!hasUpToDateValue()) {
      CachedValueProvider.Result<T> result = myProvider.compute();
      if (result == null) result = new CachedValueProvider.Result<>(null);
      long[] stamps = new long[result.getDependencyItems().length];
      for (int i = 0; i < stamps.length; i++) stamps[i] = stampOf(result.getDependencyItems()[i]);
      myResult = result;
      myStamps = stamps;
    }
    return myResult.getValue();
  }

  @NotNull
  @Override
  public CachedValueProvider<T> getValueProvider() {
    return myProvider;
  }

  @Override
  public synchronized boolean hasUpToDateValue() {
    if (myResult == null) return false;
    Object[] items = myResult.getDependencyItems();
    for (int i = 0; i < items.length; i++) {
      if (stampOf(items[i]) != myStamps[i]) return false;
    }
    return true;
  }

  /** A number that changes whenever the dependency does (-1 while it is invalid, so it never holds). */
  static long stampOf(Object dependency) {
    if (dependency instanceof Key) return PsiManagerImpl.getGlobalModificationCount();
    if (dependency instanceof PsiFile) {
      PsiFile file = (PsiFile)dependency;
      return file.isValid() ? file.getModificationStamp() : -1 - System.nanoTime();
    }
    if (dependency instanceof PsiElement) {
      PsiElement element = (PsiElement)dependency;
      if (!element.isValid()) return -1 - System.nanoTime();
      PsiFile file = element.getContainingFile();
      return file != null ? file.getModificationStamp() : PsiManagerImpl.getGlobalModificationCount();
    }
    if (dependency instanceof ModificationTracker) return ((ModificationTracker)dependency).getModificationCount();
    if (dependency instanceof Document) return ((Document)dependency).getModificationStamp();
    if (dependency instanceof VirtualFile) return ((VirtualFile)dependency).getModificationStamp();
    // Any other kind of dependency gets a fixed 0 here, so it never makes the value stale, whereas
    // the platform reports such an object as a wrong dependency type.
    return 0;
  }
}
