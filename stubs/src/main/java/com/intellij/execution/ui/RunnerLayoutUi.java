// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.execution.ui.layout.LayoutStateDefaults;
import com.intellij.execution.ui.layout.LayoutViewOptions;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithActions;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

/** The layout of a run's contents: tabs placed left, centre, right or bottom, with a toolbar at the left. */
public interface RunnerLayoutUi {
  class Factory {
    private final Project myProject;

    private Factory(Project project) {
      myProject = project;
    }

    public static Factory getInstance(@NotNull Project project) {
      return new Factory(project);
    }

    /** A layout disposed with the parent. */
    @NotNull
    public RunnerLayoutUi create(@NotNull String runnerId, @NotNull String runnerTitle, @NotNull String sessionName, @NotNull Disposable parent) {
      return new RunnerLayoutUiImpl(myProject, parent, runnerId, runnerTitle, sessionName);
    }
  }

  @NotNull
  LayoutStateDefaults getDefaults();

  @NotNull
  LayoutViewOptions getOptions();

  @NotNull
  ContentManager getContentManager();

  @NotNull
  Content addContent(@NotNull Content content);

  @NotNull
  Content addContent(@NotNull Content content, int defaultTabId, @NotNull PlaceInGrid defaultPlace, boolean defaultIsMinimized);

  @NotNull
  Content createContent(@NotNull String contentId, @NotNull JComponent component, @NotNull String displayName, @Nullable Icon icon, @Nullable JComponent toFocus);

  @NotNull
  Content createContent(@NotNull String contentId, @NotNull ComponentWithActions contentWithActions, @NotNull String displayName, @Nullable Icon icon, @Nullable JComponent toFocus);

  boolean removeContent(@Nullable Content content, boolean dispose);

  /** The content made with the id. */
  @Nullable
  Content findContent(@NotNull String contentId);

  @NotNull
  Content[] getContents();

  @NotNull
  ActionCallback selectAndFocus(@Nullable Content content, boolean requestFocus, boolean forced);

  /** Draws attention to a content's tab. */
  void setBouncing(@NotNull Content content, boolean activate);

  @NotNull
  JComponent getComponent();

  boolean isDisposed();

  /** Keeps the current layout as the one to restore. */
  void saveUiState();
}
