// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One name of a path: resolves in the directories that the names before it resolved to. */
public class FileReference extends PsiReferenceBase.Poly<PsiElement> {
  private final FileReferenceSet mySet;
  private final int myIndex;
  private final String myText;

  public FileReference(@NotNull FileReferenceSet set, @NotNull TextRange range, int index, @NotNull String text) {
    super(set.getElement(), range, set.isSoft());
    mySet = set;
    myIndex = index;
    myText = text;
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  public FileReferenceSet getFileReferenceSet() {
    return mySet;
  }

  @Override
  public boolean isSoft() {
    return mySet.isSoft();
  }

  /** The directories this name is looked up in. */
  @NotNull
  public Collection<PsiFileSystemItem> getContexts() {
    if (myIndex == 0) return mySet.getDefaultContexts();
    Set<PsiFileSystemItem> result = new LinkedHashSet<>();
    for (ResolveResult r : mySet.getAllReferences()[myIndex - 1].multiResolve(false)) {
      if (r.getElement() instanceof PsiDirectory) result.add((PsiDirectory)r.getElement());
    }
    return result;
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // This returns at most one result, from the first context that holds the name; the platform's
    // file reference gathers the matches from all of its contexts.
    for (PsiFileSystemItem context : getContexts()) {
      PsiFileSystemItem found = resolveIn(context);
      if (found != null) return new ResolveResult[]{new PsiElementResolveResult(found)};
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  @Nullable
  private PsiFileSystemItem resolveIn(PsiFileSystemItem context) {
    if (!(context instanceof PsiDirectory)) return null;
    PsiDirectory directory = (PsiDirectory)context;
    if (myText.isEmpty() || myText.equals(".")) return directory;
    if (myText.equals("..")) return directory.getParentDirectory();
    PsiDirectory subdirectory = directory.findSubdirectory(myText);
    if (subdirectory != null) return subdirectory;
    return directory.findFile(myText);
  }

  /** The files and directories of the contexts that the set's completion filter lets through. */
  @NotNull
  @Override
  public Object[] getVariants() {
    List<Object> result = new ArrayList<>();
    for (PsiFileSystemItem context : getContexts()) {
      if (!(context instanceof PsiDirectory)) continue;
      List<PsiFileSystemItem> children = new ArrayList<>();
      Collections.addAll(children, ((PsiDirectory)context).getSubdirectories());
      Collections.addAll(children, ((PsiDirectory)context).getFiles());
      for (PsiFileSystemItem child : children) {
        if (mySet.getReferenceCompletionFilter().value(child)) result.add(child);
      }
    }
    return result.toArray();
  }
}
