// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentManagerImpl;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;

/**
 * A tool window: a title bar (the title, the title actions, a gear menu) over its contents. A window
 * declared with a factory gets its contents the first time they are asked for. Where it is shown,
 * and what showing and activating it does, is up to the manager it belongs to.
 */
public class ToolWindowImpl implements ToolWindowEx {
  /** What the manager does for its windows. */
  public interface Host {
    void show(ToolWindowImpl window, boolean activate, @Nullable Runnable runnable);

    void hide(ToolWindowImpl window);

    boolean isVisible(ToolWindowImpl window);

    boolean isActive(ToolWindowImpl window);

    void presentationChanged(ToolWindowImpl window);
  }

  private final Project myProject;
  private final String myId;
  private final Host myHost;
  private ToolWindowAnchor myAnchor;
  private Icon myIcon;
  private String myTitle;
  private String myStripeTitle;
  private boolean myAvailable = true;
  private boolean myHideOnEmpty;
  private boolean myDisposed;
  private final ContentManagerImpl myContentManager;
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private final JPanel myTitleBar = new JPanel(new BorderLayout());
  private final JLabel myTitleLabel = new JLabel();
  private final JPanel myTitleButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
  private AnAction[] myTitleActions = AnAction.EMPTY_ARRAY;
  private ActionGroup myGearActions;
  private ToolWindowFactory myFactory;
  private boolean myCreatingContent;

  public ToolWindowImpl(Project project, String id, ToolWindowAnchor anchor, boolean canCloseContents, Host host) {
    myProject = project;
    myId = id;
    myAnchor = anchor;
    myHost = host;
    myContentManager = new ContentManagerImpl(canCloseContents);
    myContentManager.addContentManagerListener(new com.intellij.ui.content.ContentManagerListener() {
      @Override
      public void contentRemoved(com.intellij.ui.content.ContentManagerEvent event) {
        if (myHideOnEmpty && myContentManager.getContentCount() == 0) hide(null);
      }
    });
    myTitleLabel.setText(id);
    myTitleLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    myTitleButtons.setOpaque(false);
    myTitleBar.add(myTitleLabel, BorderLayout.WEST);
    myTitleBar.add(myTitleButtons, BorderLayout.EAST);
    myTitleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
    myComponent.add(myTitleBar, BorderLayout.NORTH);
    myComponent.add(myContentManager.getComponent(), BorderLayout.CENTER);
    rebuildTitleButtons();
  }

  /** The factory that makes the contents when they are first asked for. */
  public void setContentFactory(ToolWindowFactory factory) {
    myFactory = factory;
  }

  /** Has the factory make the contents, the first time. */
  public void ensureContentCreated() {
    if (myFactory == null || myCreatingContent) return;
    ToolWindowFactory factory = myFactory;
    myFactory = null;
    myCreatingContent = true;
    try {
      factory.createToolWindowContent(myProject, this);
    }
    finally {
      myCreatingContent = false;
    }
  }

  private void rebuildTitleButtons() {
    myTitleButtons.removeAll();
    if (myTitleActions.length > 0) {
      DefaultActionGroup group = new DefaultActionGroup();
      for (AnAction action : myTitleActions) group.add(action);
      ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("ToolwindowTitle", group, true);
      toolbar.setTargetComponent(myContentManager.getComponent());
      JComponent component = toolbar.getComponent();
      component.setOpaque(false);
      myTitleButtons.add(component);
    }
    if (myGearActions != null) {
      JButton gear = new JButton("\u2699");
      gear.setToolTipText("Options");
      gear.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
      gear.setContentAreaFilled(false);
      gear.setFocusable(false);
      gear.addActionListener(e -> {
        ActionPopupMenu menu = ActionManager.getInstance().createActionPopupMenu("ToolwindowPopup", myGearActions);
        menu.setTargetComponent(myContentManager.getComponent());
        menu.getComponent().show(gear, 0, gear.getHeight());
      });
      myTitleButtons.add(gear);
    }
    myTitleButtons.revalidate();
    myTitleButtons.repaint();
  }

  public Project getProject() {
    return myProject;
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public void activate(@Nullable Runnable runnable) {
    activate(runnable, true);
  }

  @Override
  public void activate(@Nullable Runnable runnable, boolean autoFocusContents) {
    ensureContentCreated();
    myHost.show(this, autoFocusContents, runnable);
  }

  @Override
  public void show(@Nullable Runnable runnable) {
    ensureContentCreated();
    myHost.show(this, false, runnable);
  }

  @Override
  public void hide(@Nullable Runnable runnable) {
    myHost.hide(this);
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  /**
   * Gives the focus to the selected content, bringing the focus back to its window where a closed
   * dialog (such as a chooser that led here) still holds it.
   */
  public void focusContent() {
    Content selected = myContentManager.getSelectedContent();
    JComponent target = selected == null ? null : selected.getPreferredFocusableComponent();
    if (target == null) target = myContentManager.getComponent();
    JComponent component = target;
    SwingUtilities.invokeLater(component::requestFocus);
  }

  @Override
  public boolean isActive() {
    return myHost.isActive(this);
  }

  @Override
  public boolean isVisible() {
    return myHost.isVisible(this);
  }

  @Override
  public boolean isAvailable() {
    return myAvailable;
  }

  @Override
  public void setAvailable(boolean available, @Nullable Runnable runnable) {
    myAvailable = available;
    myHost.presentationChanged(this);
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  @Override
  public ToolWindowAnchor getAnchor() {
    return myAnchor;
  }

  @Override
  public void setAnchor(ToolWindowAnchor anchor, @Nullable Runnable runnable) {
    myAnchor = anchor;
    myHost.presentationChanged(this);
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  @Override
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public void setIcon(Icon icon) {
    myIcon = icon;
    myHost.presentationChanged(this);
  }

  @Override
  public String getTitle() {
    return myTitle;
  }

  @Override
  public void setTitle(String title) {
    myTitle = title;
    myTitleLabel.setText(title == null || title.isEmpty() ? myId : myId + ": " + title);
  }

  @Override
  public String getStripeTitle() {
    return myStripeTitle != null ? myStripeTitle : myId;
  }

  @Override
  public void setStripeTitle(String title) {
    myStripeTitle = title;
    myHost.presentationChanged(this);
  }

  @Override
  public void setToHideOnEmptyContent(boolean hideOnEmpty) {
    myHideOnEmpty = hideOnEmpty;
  }

  @Override
  public boolean isToHideOnEmptyContent() {
    return myHideOnEmpty;
  }

  @Override
  public void setSplitMode(boolean isSideTool, @Nullable Runnable runnable) {
    // isSideTool is ignored in this stub, which only schedules the runnable; the platform's tool
    // window uses that flag to change how it is laid out beside the other windows.
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  @Override
  public ContentManager getContentManager() {
    ensureContentCreated();
    return myContentManager;
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void setTitleActions(AnAction... actions) {
    myTitleActions = actions == null ? AnAction.EMPTY_ARRAY : actions.clone();
    rebuildTitleButtons();
  }

  @Override
  public void setAdditionalGearActions(ActionGroup additionalGearActions) {
    myGearActions = additionalGearActions;
    rebuildTitleButtons();
  }

  /** Disposes the contents; the manager calls this when the window is unregistered. */
  public void dispose() {
    myDisposed = true;
    Disposer.dispose(myContentManager);
  }

  @Override
  public String toString() {
    return "ToolWindow " + myId;
  }
}
