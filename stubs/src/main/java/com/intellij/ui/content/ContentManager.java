// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.List;

/** The contents (tabs) of a tool window or a run layout; disposing it disposes them. */
public interface ContentManager extends Disposable {
  void addContent(@NotNull Content content);

  void addContent(@NotNull Content content, int order);

  boolean removeContent(@NotNull Content content, boolean dispose);

  void removeAllContents(boolean dispose);

  void setSelectedContent(@NotNull Content content);

  void setSelectedContent(@NotNull Content content, boolean requestFocus);

  void setSelectedContent(@NotNull Content content, boolean requestFocus, boolean forcedFocus);

  ActionCallback setSelectedContentCB(@NotNull Content content, boolean requestFocus);

  @Nullable
  Content getSelectedContent();

  @NotNull
  Content[] getSelectedContents();

  @NotNull
  List<Content> getContents();

  @Nullable
  Content getContent(int index);

  @Nullable
  Content getContent(JComponent component);

  @Nullable
  Content findContent(String displayName);

  int getContentCount();

  int getIndexOfContent(Content content);

  boolean isSelected(@NotNull Content content);

  void addContentManagerListener(@NotNull ContentManagerListener listener);

  void removeContentManagerListener(@NotNull ContentManagerListener listener);

  /** Asked for data (besides the selected content's component) by the components inside. */
  void addDataProvider(@NotNull DataProvider provider);

  @NotNull
  JComponent getComponent();

  boolean isDisposed();

  @NotNull
  ContentFactory getFactory();
}
