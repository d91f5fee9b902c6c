// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/** A node of a diagram: the element it stands for, its tooltip and icon. */
public interface DiagramNode<T> {
  @NotNull
  T getIdentifyingElement();

  @Nullable
  String getTooltip();

  @Nullable
  Icon getIcon();

  @NotNull
  DiagramProvider<T> getProvider();
}
