// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import host.ActionManagerImpl;

import javax.swing.*;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.lang.ref.WeakReference;
import java.util.*;

/**
 * A row (or column) of buttons for a group's visible actions; non-popup subgroups are shown inline,
 * secondary actions behind a last button. It updates its actions while showing, twice a second.
 */
public class ActionToolbarImpl extends JPanel implements ActionToolbar {
  private static final List<WeakReference<ActionToolbarImpl>> ourToolbars = new ArrayList<>();

  private final String myPlace;
  private final ActionGroup myGroup;
  private final boolean myHorizontal;
  private final Map<AnAction, Presentation> myPresentations = new HashMap<>();
  private final Map<AnAction, JComponent> myComponents = new HashMap<>();
  private final javax.swing.Timer myTimer = new javax.swing.Timer(500, e -> { if (isShowing()) updateActionsImmediately(); });
  private List<AnAction> myVisibleActions = Collections.emptyList();
  private List<AnAction> mySecondaryActions = Collections.emptyList();
  private JComponent myTargetComponent;
  private int myLayoutPolicy = NOWRAP_LAYOUT_POLICY;

  public ActionToolbarImpl(String place, ActionGroup group, boolean horizontal) {
    myPlace = place;
    myGroup = group;
    myHorizontal = horizontal;
    setLayout(horizontal ? new WrapLayout() : new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);
    synchronized (ourToolbars) {
      ourToolbars.add(new WeakReference<>(this));
    }
  }

  /** Updates every toolbar that is showing, now. */
  public static void updateAllToolbarsImmediately() {
    List<ActionToolbarImpl> toolbars = new ArrayList<>();
    synchronized (ourToolbars) {
      for (Iterator<WeakReference<ActionToolbarImpl>> it = ourToolbars.iterator(); it.hasNext(); ) {
        ActionToolbarImpl toolbar = it.next().get();
        if (toolbar == null) it.remove();
        else toolbars.add(toolbar);
      }
    }
    for (ActionToolbarImpl toolbar : toolbars) {
      if (toolbar.isShowing()) toolbar.updateActionsImmediately();
    }
  }

  @Override
  public void addNotify() {
    super.addNotify();
    updateActionsImmediately();
    myTimer.start();
  }

  @Override
  public void removeNotify() {
    myTimer.stop();
    super.removeNotify();
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public void setTargetComponent(JComponent component) {
    myTargetComponent = component;
  }

  public JComponent getTargetComponent() {
    return myTargetComponent;
  }

  public String getPlace() {
    return myPlace;
  }

  public DataContext getDataContext() {
    return ActionManagerImpl.getDataManagerContext(myTargetComponent != null ? myTargetComponent : this);
  }

  @Override
  public void updateActionsImmediately() {
    DataContext context = getDataContext();
    List<AnAction> visible = new ArrayList<>();
    List<AnAction> secondary = new ArrayList<>();
    collect(myGroup, context, visible, secondary);
    trimSeparators(visible);
    if (!visible.equals(myVisibleActions) || !secondary.equals(mySecondaryActions)) {
      myVisibleActions = visible;
      mySecondaryActions = secondary;
      rebuild();
    }
  }

  private void collect(ActionGroup group, DataContext context, List<AnAction> visible, List<AnAction> secondary) {
    AnActionEvent groupEvent = new AnActionEvent(null, context, myPlace, presentation(group), ActionManager.getInstance(), 0);
    for (AnAction child : group.getChildren(groupEvent)) {
      if (child == null) continue;
      if (child instanceof Separator) {
        visible.add(child);
        continue;
      }
      Presentation presentation = presentation(child);
      if (!ActionManagerImpl.update(child, presentation, context, myPlace)) continue;
      if (group instanceof DefaultActionGroup && !((DefaultActionGroup)group).isPrimary(child)) {
        secondary.add(child);
      }
      else if (child instanceof ActionGroup && !((ActionGroup)child).isPopup()) {
        collect((ActionGroup)child, context, visible, secondary);
      }
      else {
        visible.add(child);
      }
    }
  }

  private static void trimSeparators(List<AnAction> actions) {
    for (int i = actions.size() - 1; i >= 0; i--) {
      boolean separator = actions.get(i) instanceof Separator;
      if (separator && (i == 0 || i == actions.size() - 1 || actions.get(i - 1) instanceof Separator)) actions.remove(i);
    }
  }

  private Presentation presentation(AnAction action) {
    return myPresentations.computeIfAbsent(action, a -> a.getTemplatePresentation().clone());
  }

  private void rebuild() {
    removeAll();
    for (AnAction action : myVisibleActions) add(component(action));
    if (!mySecondaryActions.isEmpty()) {
      DefaultActionGroup more = new DefaultActionGroup(mySecondaryActions);
      more.setPopup(true);
      more.getTemplatePresentation().setText("\u2026");
      more.getTemplatePresentation().setDescription("More");
      add(new ActionButton(more, more.getTemplatePresentation(), myPlace, null));
    }
    revalidate();
    repaint();
  }

  private JComponent component(AnAction action) {
    if (action instanceof Separator) {
      JSeparator separator = new JSeparator(myHorizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
      Dimension size = myHorizontal ? new Dimension(6, 20) : new Dimension(20, 6);
      separator.setPreferredSize(size);
      separator.setMaximumSize(size);
      return separator;
    }
    return myComponents.computeIfAbsent(action, a -> {
      Presentation presentation = presentation(a);
      if (a instanceof CustomComponentAction) {
        JComponent component = ((CustomComponentAction)a).createCustomComponent(presentation);
        presentation.putClientProperty(CustomComponentAction.CUSTOM_COMPONENT_PROPERTY, component);
        return component;
      }
      return new ActionButton(a, presentation, myPlace, null);
    });
  }

  @Override
  public void setLayoutPolicy(int layoutPolicy) {
    // The policy is only stored and read back: a horizontal toolbar always wraps its buttons into
    // rows, while the platform's toolbar lays them out by this policy.
    myLayoutPolicy = layoutPolicy;
  }

  @Override
  public int getLayoutPolicy() {
    return myLayoutPolicy;
  }

  /**
   * Ignored in this stub, unlike the platform's toolbar, which keeps room for its auto-popup icon
   * when asked.
   */
  @Override
  public void setReservePlaceAutoPopupIcon(boolean reserve) {
  }

  /**
   * Ignored in this stub; the platform's toolbar gives its buttons the same size when this is
   * true.
   */
  @Override
  public void adjustTheSameSize(boolean value) {
  }

  @Override
  public ActionGroup getActionGroup() {
    return myGroup;
  }

  @Override
  public boolean isHorizontal() {
    return myHorizontal;
  }

  public List<AnAction> getVisibleActions() {
    return Collections.unmodifiableList(myVisibleActions);
  }

  /**
   * Lays a horizontal toolbar's buttons out in a row, wrapped into more rows where the toolbar is
   * narrower than the row, so that every button stays inside it.
   */
  private static class WrapLayout extends FlowLayout {
    private int myCheckedWidth = -1;

    WrapLayout() {
      super(FlowLayout.LEFT, 0, 0);
    }

    /** As wide as one row; as high as the rows the current width takes. */
    @Override
    public Dimension preferredLayoutSize(Container target) {
      Insets insets = target.getInsets();
      int available = target.getWidth() > 0 ? target.getWidth() - insets.left - insets.right : Integer.MAX_VALUE;
      int width = 0, rowWidth = 0, rowHeight = 0, height = 0;
      for (Component c : target.getComponents()) {
        if (!c.isVisible()) continue;
        Dimension d = c.getPreferredSize();
        if (rowWidth > 0 && rowWidth + d.width > available) {
          height += rowHeight;
          rowWidth = rowHeight = 0;
        }
        rowWidth += d.width;
        rowHeight = Math.max(rowHeight, d.height);
        width += d.width;
      }
      return new Dimension(width + insets.left + insets.right, height + rowHeight + insets.top + insets.bottom);
    }

    /** As narrow as the widest button. */
    @Override
    public Dimension minimumLayoutSize(Container target) {
      Dimension size = preferredLayoutSize(target);
      Insets insets = target.getInsets();
      size.width = insets.left + insets.right;
      for (Component c : target.getComponents()) {
        if (c.isVisible()) size.width = Math.max(size.width, insets.left + insets.right + c.getPreferredSize().width);
      }
      return size;
    }

    /**
     * The parent asked for the height at the former width: a new width that needs another height lays
     * the parent out again, once.
     */
    @Override
    public void layoutContainer(Container target) {
      super.layoutContainer(target);
      if (target.getWidth() == myCheckedWidth) return;
      myCheckedWidth = target.getWidth();
      if (preferredLayoutSize(target).height != target.getHeight()) SwingUtilities.invokeLater(target::revalidate);
    }
  }
}
