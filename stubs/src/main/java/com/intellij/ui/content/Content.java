// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A tab of a content manager (of a tool window, or of a run layout). */
public interface Content extends UserDataHolder, Disposable {
  String PROP_DISPLAY_NAME = "displayName";
  String PROP_ICON = "icon";

  JComponent getComponent();

  void setComponent(JComponent component);

  @Nullable
  JComponent getPreferredFocusableComponent();

  void setPreferredFocusableComponent(JComponent component);

  String getDisplayName();

  void setDisplayName(String displayName);

  String getTabName();

  void setTabName(String tabName);

  Icon getIcon();

  void setIcon(Icon icon);

  String getDescription();

  void setDescription(String description);

  @Nullable
  Disposable getDisposer();

  /** Disposed with the content. */
  void setDisposer(Disposable disposer);

  boolean isCloseable();

  void setCloseable(boolean closeable);

  boolean isPinnable();

  void setPinnable(boolean pinnable);

  boolean isPinned();

  void setPinned(boolean pinned);

  boolean isSelected();

  boolean isValid();

  @Nullable
  ContentManager getManager();
}
