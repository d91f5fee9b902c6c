// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A window of the IDE beside the editor area, holding contents (tabs). */
public interface ToolWindow {
  String getId();

  /** Shows the window, gives it the focus and runs the runnable after that. */
  void activate(@Nullable Runnable runnable);

  void activate(@Nullable Runnable runnable, boolean autoFocusContents);

  void show(@Nullable Runnable runnable);

  void hide(@Nullable Runnable runnable);

  boolean isActive();

  boolean isVisible();

  boolean isAvailable();

  void setAvailable(boolean available, @Nullable Runnable runnable);

  ToolWindowAnchor getAnchor();

  void setAnchor(ToolWindowAnchor anchor, @Nullable Runnable runnable);

  Icon getIcon();

  void setIcon(Icon icon);

  String getTitle();

  void setTitle(String title);

  String getStripeTitle();

  void setStripeTitle(String title);

  void setToHideOnEmptyContent(boolean hideOnEmpty);

  boolean isToHideOnEmptyContent();

  void setSplitMode(boolean isSideTool, @Nullable Runnable runnable);

  ContentManager getContentManager();

  JComponent getComponent();

  boolean isDisposed();
}
