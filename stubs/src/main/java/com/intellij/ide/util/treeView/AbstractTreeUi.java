// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util.treeView;

/** The state of a builder's tree: ready when no update is pending. */
public class AbstractTreeUi {
  private final AbstractTreeBuilder myBuilder;

  AbstractTreeUi(AbstractTreeBuilder builder) {
    myBuilder = builder;
  }

  public boolean isReady() {
    return myBuilder.isReady();
  }

  public AbstractTreeBuilder getBuilder() {
    return myBuilder;
  }
}
