// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.psi.PsiDocumentManager;

/** The elements of a tree: a root, each element's children and parent, and a descriptor per element. */
public abstract class AbstractTreeStructure {
  public abstract Object getRootElement();

  public abstract Object[] getChildElements(Object element);

  public abstract Object getParentElement(Object element);

  public abstract NodeDescriptor createDescriptor(Object element, NodeDescriptor parentDescriptor);

  /** Brings the model up to date before the tree reads it. */
  public abstract void commit();

  public abstract boolean hasSomethingToCommit();

  public ActionCallback asyncCommit() {
    if (hasSomethingToCommit()) commit();
    return new ActionCallback.Done();
  }

  public static ActionCallback asyncCommitDocuments(Project project) {
    if (project == null || project.isDisposed()) return new ActionCallback.Done();
    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    if (manager.hasUncommitedDocuments()) manager.commitAllDocuments();
    return new ActionCallback.Done();
  }

  public boolean isToBuildChildrenInBackground(Object element) {
    return false;
  }

  public boolean isAlwaysLeaf(Object element) {
    return false;
  }
}
