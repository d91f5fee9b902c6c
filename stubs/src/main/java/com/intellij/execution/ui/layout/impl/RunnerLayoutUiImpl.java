// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.layout.impl;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.LayoutStateDefaults;
import com.intellij.execution.ui.layout.LayoutViewOptions;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.execution.ui.layout.actions.ToggleToolbarLayoutAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithActions;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentManagerImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A run layout: the contents grouped by their place (each place a set of tabs), the centre and bottom
 * one above the other between the left and right ones, and the left toolbar beside them.
 */
public class RunnerLayoutUiImpl implements RunnerLayoutUi, Disposable {
  private static final Key<String> CONTENT_ID = Key.create("RunnerLayoutUi.contentId");
  private static final Key<PlaceInGrid> PLACE = Key.create("RunnerLayoutUi.place");

  private final Project myProject;
  private final String myRunnerId;
  private final GridContentManager myContentManager = new GridContentManager();
  private final JPanel myComponent = new RootPanel();
  private JComponent myLeftToolbar;
  private boolean myDisposed;
  private final Options myOptions = new Options();

  public RunnerLayoutUiImpl(Project project, Disposable parent, String runnerId, String runnerTitle, String sessionName) {
    myProject = project;
    myRunnerId = runnerId;
    myComponent.add(myContentManager.getComponent(), BorderLayout.CENTER);
    Disposer.register(parent, this);
    Disposer.register(this, myContentManager);
  }

  private class RootPanel extends JPanel implements DataProvider {
    RootPanel() {
      super(new BorderLayout());
    }

    @Override
    public Object getData(String dataId) {
      if (ToggleToolbarLayoutAction.RUNNER_UI.is(dataId)) return RunnerLayoutUiImpl.this;
      if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
      return null;
    }
  }

  /** The contents by place: a set of tabs per place. */
  private class GridContentManager extends ContentManagerImpl {
    GridContentManager() {
      super(true);
    }

    @Override
    protected void layoutContents(JPanel panel, List<Content> contents) {
      Map<PlaceInGrid, List<Content>> byPlace = new EnumMap<>(PlaceInGrid.class);
      for (Content content : contents) {
        PlaceInGrid place = content.getUserData(PLACE);
        byPlace.computeIfAbsent(place == null ? PlaceInGrid.center : place, p -> new ArrayList<>()).add(content);
      }
      JComponent center = area(byPlace.get(PlaceInGrid.center));
      JComponent bottom = area(byPlace.get(PlaceInGrid.bottom));
      JComponent middle = split(JSplitPane.VERTICAL_SPLIT, center, bottom, 0.6);
      JComponent withLeft = split(JSplitPane.HORIZONTAL_SPLIT, area(byPlace.get(PlaceInGrid.left)), middle, 0.25);
      JComponent all = split(JSplitPane.HORIZONTAL_SPLIT, withLeft, area(byPlace.get(PlaceInGrid.right)), 0.75);
      if (all != null) panel.add(all, BorderLayout.CENTER);
    }

    private JComponent area(List<Content> contents) {
      return contents == null || contents.isEmpty() ? null : createTabArea(contents, JTabbedPane.TOP).getComponent();
    }

    private JComponent split(int orientation, JComponent first, JComponent second, double weight) {
      if (first == null) return second;
      if (second == null) return first;
      JSplitPane split = new JSplitPane(orientation, true, first, second);
      split.setResizeWeight(weight);
      split.setBorder(BorderFactory.createEmptyBorder());
      return split;
    }
  }

  /**
   * In this stub the defaults go nowhere: initTabDefaults ignores its tab id, text and icon, while
   * the platform records them as the tab's default title and icon.
   */
  @NotNull
  @Override
  public LayoutStateDefaults getDefaults() {
    return new LayoutStateDefaults() {
      @NotNull
      @Override
      public LayoutStateDefaults initTabDefaults(int tabId, String defaultTabText, Icon defaultTabIcon) {
        return this;
      }
    };
  }

  @NotNull
  @Override
  public LayoutViewOptions getOptions() {
    return myOptions;
  }

  private class Options implements LayoutViewOptions {
    @NotNull
    @Override
    public LayoutViewOptions setLeftToolbar(@NotNull ActionGroup leftToolbar, @NotNull String place) {
      if (myLeftToolbar != null) myComponent.remove(myLeftToolbar);
      ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(place, leftToolbar, false);
      toolbar.setTargetComponent(myContentManager.getComponent());
      myLeftToolbar = toolbar.getComponent();
      myComponent.add(myLeftToolbar, BorderLayout.WEST);
      myComponent.revalidate();
      return this;
    }

    @NotNull
    @Override
    public LayoutViewOptions setTabPopupActions(@NotNull ActionGroup group) {
      myContentManager.setTabPopupActions(group);
      return this;
    }

    /**
     * Ignored in this stub, while in the platform the flag decides whether the tabs offer moving a
     * content into the grid.
     */
    @NotNull
    @Override
    public LayoutViewOptions setMoveToGridActionEnabled(boolean enabled) {
      return this;
    }

    /**
     * Ignored in this stub, while in the platform the flag decides whether contents can be
     * minimized.
     */
    @NotNull
    @Override
    public LayoutViewOptions setMinimizeActionEnabled(boolean enabled) {
      return this;
    }

    /**
     * The platform's group restores the saved default layout, but this one's only action lays out
     * the current contents again and keeps the selection.
     */
    @NotNull
    @Override
    public AnAction getLayoutActions() {
      DefaultActionGroup group = new DefaultActionGroup("Layout", true);
      group.add(new AnAction("Restore Layout") {
        @Override
        public void actionPerformed(AnActionEvent e) {
          Content selected = myContentManager.getSelectedContent();
          myContentManager.getComponent().revalidate();
          if (selected != null) myContentManager.setSelectedContent(selected);
        }
      });
      return group;
    }
  }

  @NotNull
  @Override
  public ContentManager getContentManager() {
    return myContentManager;
  }

  @NotNull
  @Override
  public Content addContent(@NotNull Content content) {
    return addContent(content, 0, PlaceInGrid.center, false);
  }

  /**
   * The tab id and the minimized flag are ignored here, so all contents of one place share one tab
   * area and none starts minimized; the platform puts the content in that tab and may minimize it.
   */
  @NotNull
  @Override
  public Content addContent(@NotNull Content content, int defaultTabId, @NotNull PlaceInGrid defaultPlace, boolean defaultIsMinimized) {
    content.putUserData(PLACE, defaultPlace);
    myContentManager.addContent(content);
    return content;
  }

  @NotNull
  @Override
  public Content createContent(@NotNull String contentId, @NotNull JComponent component, @NotNull String displayName, @Nullable Icon icon, @Nullable JComponent toFocus) {
    Content content = ContentFactory.SERVICE.getInstance().createContent(component, displayName, false);
    content.putUserData(CONTENT_ID, contentId);
    content.setIcon(icon);
    if (toFocus != null) content.setPreferredFocusableComponent(toFocus);
    return content;
  }

  @NotNull
  @Override
  public Content createContent(@NotNull String contentId, @NotNull ComponentWithActions contentWithActions, @NotNull String displayName, @Nullable Icon icon, @Nullable JComponent toFocus) {
    JComponent component = contentWithActions.getComponent();
    ActionGroup actions = contentWithActions.getToolbarActions();
    if (actions != null) {
      JPanel panel = new JPanel(new BorderLayout());
      ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(
        contentWithActions.getToolbarPlace() != null ? contentWithActions.getToolbarPlace() : ActionPlaces.UNKNOWN, actions, true);
      toolbar.setTargetComponent(contentWithActions.getToolbarContextComponent() != null ? contentWithActions.getToolbarContextComponent() : component);
      panel.add(toolbar.getComponent(), BorderLayout.NORTH);
      panel.add(component, BorderLayout.CENTER);
      component = panel;
    }
    return createContent(contentId, component, displayName, icon, toFocus);
  }

  @Override
  public boolean removeContent(@Nullable Content content, boolean dispose) {
    return content != null && myContentManager.removeContent(content, dispose);
  }

  @Nullable
  @Override
  public Content findContent(@NotNull String contentId) {
    for (Content content : myContentManager.getContents()) {
      if (contentId.equals(content.getUserData(CONTENT_ID))) return content;
    }
    return null;
  }

  @NotNull
  @Override
  public Content[] getContents() {
    return myContentManager.getContents().toArray(new Content[0]);
  }

  @NotNull
  @Override
  public ActionCallback selectAndFocus(@Nullable Content content, boolean requestFocus, boolean forced) {
    if (content == null || myDisposed) return new ActionCallback.Rejected();
    myContentManager.setSelectedContent(content, requestFocus, forced);
    return new ActionCallback.Done();
  }

  /**
   * Does nothing in this stub, while the platform makes the content's tab bounce to draw
   * attention.
   */
  @Override
  public void setBouncing(@NotNull Content content, boolean activate) {
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  /**
   * Does nothing in this stub, unlike the platform, which stores the current layout for the runner
   * so it comes back next time.
   */
  @Override
  public void saveUiState() {
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }

  @Override
  public String toString() {
    return "RunnerLayoutUi " + myRunnerId;
  }
}
