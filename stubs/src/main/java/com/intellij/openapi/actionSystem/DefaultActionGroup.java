// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import java.util.*;

/** A group with a fixed list of children; secondary children go to a toolbar's overflow popup. */
public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new ArrayList<>();
  private final Set<AnAction> mySecondary = new HashSet<>();

  public DefaultActionGroup() {
    this(null, false);
  }

  public DefaultActionGroup(AnAction... actions) {
    this(Arrays.asList(actions));
  }

  public DefaultActionGroup(List<? extends AnAction> actions) {
    this(null, actions);
  }

  public DefaultActionGroup(String name, List<? extends AnAction> actions) {
    this(name, false);
    addAll(actions);
  }

  public DefaultActionGroup(String shortName, boolean popup) {
    super(shortName, popup);
  }

  public final void add(AnAction action) {
    add(action, Constraints.LAST);
  }

  public final void add(AnAction action, ActionManager actionManager) {
    add(action, Constraints.LAST, actionManager);
  }

  public final void add(AnAction action, Constraints constraint) {
    add(action, constraint, null);
  }

  /** Adds where the constraint says; the action manager (the current one when null) finds the ids of BEFORE and AFTER. */
  public final synchronized void add(AnAction action, Constraints constraint, ActionManager actionManager) {
    if (action == this) throw new IllegalArgumentException("cannot add a group to itself");
    int index = myChildren.size();
    if (constraint.myAnchor == Anchor.FIRST) index = 0;
    else if ((constraint.myAnchor == Anchor.BEFORE || constraint.myAnchor == Anchor.AFTER) && constraint.myRelativeToActionId != null) {
      ActionManager manager = actionManager != null ? actionManager : ActionManager.getInstance();
      for (int i = 0; i < myChildren.size(); i++) {
        if (constraint.myRelativeToActionId.equals(manager.getId(myChildren.get(i)))) {
          index = constraint.myAnchor == Anchor.BEFORE ? i : i + 1;
          break;
        }
      }
    }
    // The same action can be added twice in this stub, where the platform reports an error on a
    // repeated add.
    myChildren.add(index, action);
  }

  public final ActionInGroup addAction(AnAction action) {
    add(action);
    return new ActionInGroup(this, action);
  }

  public final ActionInGroup addAction(AnAction action, Constraints constraint) {
    add(action, constraint);
    return new ActionInGroup(this, action);
  }

  public final void addAll(ActionGroup group) {
    addAll(group.getChildren(null));
  }

  public final void addAll(Collection<? extends AnAction> actions) {
    for (AnAction action : actions) add(action);
  }

  public final void addAll(AnAction... actions) {
    for (AnAction action : actions) add(action);
  }

  public final void addSeparator() {
    add(Separator.getInstance());
  }

  public final void addSeparator(String text) {
    add(new Separator(text));
  }

  public final synchronized void remove(AnAction action) {
    myChildren.remove(action);
    mySecondary.remove(action);
  }

  public final synchronized void removeAll() {
    myChildren.clear();
    mySecondary.clear();
  }

  public final synchronized int getChildrenCount() {
    return myChildren.size();
  }

  public final synchronized AnAction[] getChildActionsOrStubs() {
    return myChildren.toArray(EMPTY_ARRAY);
  }

  @Override
  public synchronized AnAction[] getChildren(AnActionEvent e) {
    return myChildren.toArray(EMPTY_ARRAY);
  }

  public synchronized boolean isPrimary(AnAction action) {
    return !mySecondary.contains(action);
  }

  public synchronized void setAsPrimary(AnAction action, boolean isPrimary) {
    if (isPrimary) mySecondary.remove(action);
    else mySecondary.add(action);
  }
}
