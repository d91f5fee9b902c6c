// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

/** The base of nodes: the provider they belong to. */
public abstract class DiagramNodeBase<T> implements DiagramNode<T> {
  private final DiagramProvider<T> myProvider;

  protected DiagramNodeBase(@NotNull DiagramProvider<T> provider) {
    myProvider = provider;
  }

  @NotNull
  @Override
  public DiagramProvider<T> getProvider() {
    return myProvider;
  }
}
