// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The references of a path in an element's value, one per name between slashes. A relative path
 * starts in the containing file's directory; an absolute one starts in any directory above the
 * file, up to its content root (the nearest that holds the path wins).
 */
public class FileReferenceSet {
  private final PsiElement myElement;
  private final String myPathString;
  private final int myStartInElement;
  private FileReference[] myReferences;

  public FileReferenceSet(@NotNull PsiElement element) {
    myElement = element;
    TextRange range = ElementManipulators.getValueTextRange(element);
    myPathString = range.substring(element.getText());
    myStartInElement = range.getStartOffset();
  }

  @NotNull
  public PsiElement getElement() {
    return myElement;
  }

  @NotNull
  public String getPathString() {
    return myPathString;
  }

  public boolean isSoft() {
    return false;
  }

  public boolean isAbsolutePathReference() {
    return myPathString.startsWith("/");
  }

  /** Which files completion offers; all by default. */
  public Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
    return item -> true;
  }

  @NotNull
  public FileReference[] getAllReferences() {
    if (myReferences == null) {
      List<FileReference> references = new ArrayList<>();
      int start = myPathString.startsWith("/") ? 1 : 0;
      int index = 0;
      while (true) {
        int slash = myPathString.indexOf('/', start);
        int end = slash < 0 ? myPathString.length() : slash;
        references.add(new FileReference(this, new TextRange(myStartInElement + start, myStartInElement + end), index++,
                                         myPathString.substring(start, end)));
        if (slash < 0) break;
        start = slash + 1;
      }
      myReferences = references.toArray(new FileReference[0]);
    }
    return myReferences;
  }

  @NotNull
  public FileReference getLastReference() {
    FileReference[] references = getAllReferences();
    return references[references.length - 1];
  }

  /** The directories the first name is looked up in, nearest first. */
  @NotNull
  public Collection<PsiFileSystemItem> getDefaultContexts() {
    List<PsiFileSystemItem> result = new ArrayList<>();
    PsiFile file = myElement.getContainingFile();
    if (file == null) return result;
    PsiFile original = file.getOriginalFile();
    PsiDirectory directory = original.getContainingDirectory();
    if (directory == null) return result;
    if (!isAbsolutePathReference()) {
      result.add(directory);
      return result;
    }
    VirtualFile virtualFile = original.getVirtualFile();
    VirtualFile root = virtualFile == null ? null : ProjectFileIndex.getInstance(original.getProject()).getContentRootForFile(virtualFile);
    for (PsiDirectory d = directory; d != null; d = d.getParentDirectory()) {
      result.add(d);
      if (root != null && d.getVirtualFile().equals(root)) break;
    }
    return result;
  }
}
