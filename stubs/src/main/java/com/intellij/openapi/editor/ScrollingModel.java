// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

import java.awt.Rectangle;

public interface ScrollingModel {
  void scrollToCaret(@NotNull ScrollType scrollType);

  void scrollTo(@NotNull LogicalPosition pos, @NotNull ScrollType scrollType);

  @NotNull
  Rectangle getVisibleArea();

  int getVerticalScrollOffset();

  int getHorizontalScrollOffset();

  void scrollVertically(int scrollOffset);

  void scrollHorizontally(int scrollOffset);

  void disableAnimation();

  void enableAnimation();
}
