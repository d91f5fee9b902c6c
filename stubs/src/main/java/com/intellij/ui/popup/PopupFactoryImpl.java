// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.*;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.list.ListPopupImpl;
import host.ActionManagerImpl;

import javax.swing.*;
import javax.swing.event.HyperlinkListener;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/** The popup factory of the stand-in. */
public class PopupFactoryImpl extends JBPopupFactory {
  private static final PopupFactoryImpl ourInstance = new PopupFactoryImpl();

  public static PopupFactoryImpl getInstanceImpl() {
    return ourInstance;
  }

  @Override
  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
    return new ComponentPopupBuilderImpl(content, preferableFocusComponent);
  }

  @Override
  public PopupChooserBuilder createListPopupBuilder(JList list) {
    return new PopupChooserBuilder(list);
  }

  @Override
  public ListPopup createListPopup(ListPopupStep step) {
    return new ListPopupImpl(step);
  }

  @Override
  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                          ActionSelectionAid selectionAidMethod, boolean showDisabledActions) {
    // Only SPEEDSEARCH has an effect in this stub, and the other selection aids add no numbers or
    // mnemonics to the items as they do in the platform.
    ActionGroupStep step = new ActionGroupStep(title, actionGroup, dataContext, showDisabledActions,
                                               selectionAidMethod == ActionSelectionAid.SPEEDSEARCH);
    return new ListPopupImpl(step);
  }

  @Override
  public BalloonBuilder createBalloonBuilder(JComponent content) {
    return new BalloonImpl.Builder(content);
  }

  @Override
  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType, HyperlinkListener listener) {
    JEditorPane pane = new JEditorPane("text/html", htmlContent.regionMatches(true, 0, "<html>", 0, 6) ? htmlContent : "<html>" + htmlContent + "</html>");
    pane.setEditable(false);
    pane.setOpaque(false);
    if (listener != null) pane.addHyperlinkListener(listener);
    JPanel panel = new JPanel(new BorderLayout(6, 0));
    if (messageType != null && messageType.getDefaultIcon() != null) panel.add(new JLabel(messageType.getDefaultIcon()), BorderLayout.WEST);
    panel.add(pane, BorderLayout.CENTER);
    BalloonBuilder builder = new BalloonImpl.Builder(panel);
    if (messageType != null) builder.setFillColor(messageType.getPopupBackground());
    return builder;
  }

  @Override
  public RelativePoint guessBestPopupLocation(DataContext dataContext) {
    Component component = dataContext == null ? null : PlatformDataKeys.CONTEXT_COMPONENT.getData(dataContext);
    if (component == null) component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (component instanceof JComponent) {
      Rectangle visible = ((JComponent)component).getVisibleRect();
      return new RelativePoint(component, new Point(visible.x + visible.width / 2, visible.y + visible.height / 2));
    }
    return new RelativePoint(component, new Point(0, 0));
  }

  @Override
  public RelativePoint guessBestPopupLocation(Editor editor) {
    JComponent content = editor.getContentComponent();
    Point p = editor.logicalPositionToXY(editor.getCaretModel().getLogicalPosition());
    p.y += editor.getLineHeight();
    Rectangle visible = content.getVisibleRect();
    if (!visible.contains(p)) p = new Point(visible.x + visible.width / 2, visible.y + visible.height / 2);
    return new RelativePoint(content, p);
  }

  @Override
  public boolean isPopupActive() {
    return AbstractPopup.isAnyPopupVisible();
  }

  /** A popup around a component. */
  private static final class ComponentPopupBuilderImpl implements ComponentPopupBuilder {
    private final JComponent myContent;
    private final JComponent myFocus;
    private String myTitle;
    private boolean myResizable;
    private boolean myMovable;
    // Callers that want the focus in the popup ask for it; by default it stays where it is.
    private boolean myRequestFocus = false;
    private boolean myFocusable = true;
    private boolean myCancelOnClickOutside = true;
    private boolean myCancelKeyEnabled = true;
    private String myDimensionKey;
    private final List<JBPopupListener> myListeners = new ArrayList<>();

    ComponentPopupBuilderImpl(JComponent content, JComponent focus) {
      myContent = content;
      myFocus = focus;
    }

    @Override public ComponentPopupBuilder setTitle(String title) { myTitle = title; return this; }
    @Override public ComponentPopupBuilder setResizable(boolean resizable) { myResizable = resizable; return this; }
    @Override public ComponentPopupBuilder setMovable(boolean movable) { myMovable = movable; return this; }
    @Override public ComponentPopupBuilder setRequestFocus(boolean requestFocus) { myRequestFocus = requestFocus; return this; }
    @Override public ComponentPopupBuilder setFocusable(boolean focusable) { myFocusable = focusable; return this; }
    /**
     * The modal-context flag is ignored in this stub, while the platform builder passes it on to
     * the popup it creates.
     */
    @Override public ComponentPopupBuilder setModalContext(boolean modal) { return this; }
    @Override public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) { myCancelOnClickOutside = cancel; return this; }
    @Override public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) { myCancelKeyEnabled = enabled; return this; }

    @Override
    public ComponentPopupBuilder setDimensionServiceKey(Project project, String key, boolean useForXYLocation) {
      // Only the key is kept here, and the project and the flag for restoring the location are
      // dropped, so a reopened popup gets back at most its stored size, whereas the platform can
      // also restore where it stood.
      myDimensionKey = key;
      return this;
    }

    @Override
    public ComponentPopupBuilder addListener(JBPopupListener listener) {
      myListeners.add(listener);
      return this;
    }

    @Override
    public JBPopup createPopup() {
      AbstractPopup popup = new AbstractPopup(myContent, myFocus);
      popup.setCaption(myTitle);
      popup.setResizable(myResizable);
      popup.setMovable(myMovable);
      popup.setRequestFocus(myRequestFocus);
      popup.setFocusable(myFocusable);
      popup.setCancelOnClickOutside(myCancelOnClickOutside);
      popup.setCancelKeyEnabled(myCancelKeyEnabled);
      popup.setDimensionServiceKey(myDimensionKey);
      for (JBPopupListener listener : myListeners) popup.addListener(listener);
      return popup;
    }
  }

  /** One item of an action group popup. */
  public static final class ActionItem {
    final AnAction myAction;
    final Presentation myPresentation;
    final boolean myPrependSeparator;

    ActionItem(AnAction action, Presentation presentation, boolean prependSeparator) {
      myAction = action;
      myPresentation = presentation;
      myPrependSeparator = prependSeparator;
    }

    public AnAction getAction() {
      return myAction;
    }

    public String getText() {
      String text = myPresentation.getTextWithoutMnemonic();
      return text == null ? "" : text;
    }

    @Override
    public String toString() {
      return getText();
    }
  }

  /**
   * The visible actions of a group (non-popup subgroups inline, separators kept): choosing an action
   * runs it once the popup has closed; a popup subgroup opens as a further step.
   */
  public static final class ActionGroupStep extends BaseListPopupStep<ActionItem> {
    private final DataContext myContext;
    private final boolean myShowDisabled;
    private final boolean mySpeedSearch;
    private Runnable myFinalRunnable;

    public ActionGroupStep(String title, ActionGroup group, DataContext context, boolean showDisabled, boolean speedSearch) {
      myContext = context;
      myShowDisabled = showDisabled;
      mySpeedSearch = speedSearch;
      List<ActionItem> items = new ArrayList<>();
      collect(group, items, new boolean[1]);
      init(title, items, null);
    }

    private void collect(ActionGroup group, List<ActionItem> items, boolean[] separatorPending) {
      AnActionEvent groupEvent = new AnActionEvent(null, myContext, ActionPlaces.POPUP, group.getTemplatePresentation().clone(),
                                                   ActionManager.getInstance(), 0);
      for (AnAction child : group.getChildren(groupEvent)) {
        if (child == null) continue;
        if (child instanceof Separator) {
          separatorPending[0] = !items.isEmpty();
          continue;
        }
        Presentation presentation = child.getTemplatePresentation().clone();
        if (!ActionManagerImpl.update(child, presentation, myContext, ActionPlaces.POPUP)) continue;
        if (!presentation.isEnabled() && !myShowDisabled) continue;
        if (child instanceof ActionGroup && !((ActionGroup)child).isPopup()) {
          collect((ActionGroup)child, items, separatorPending);
          continue;
        }
        items.add(new ActionItem(child, presentation, separatorPending[0]));
        separatorPending[0] = false;
      }
    }

    @Override
    public String getTextFor(ActionItem value) {
      return value.getText();
    }

    @Override
    public Icon getIconFor(ActionItem value) {
      return value.myPresentation.getIcon();
    }

    @Override
    public boolean isSelectable(ActionItem value) {
      return value.myPresentation.isEnabled();
    }

    @Override
    public ListSeparator getSeparatorAbove(ActionItem value) {
      return value.myPrependSeparator ? new ListSeparator() : null;
    }

    @Override
    public boolean hasSubstep(ActionItem value) {
      return value.myAction instanceof ActionGroup && !((ActionGroup)value.myAction).canBePerformed(myContext);
    }

    @Override
    public boolean isSpeedSearchEnabled() {
      return mySpeedSearch;
    }

    @Override
    public PopupStep onChosen(ActionItem value, boolean finalChoice) {
      if (hasSubstep(value)) {
        return new ActionGroupStep(null, (ActionGroup)value.myAction, myContext, myShowDisabled, mySpeedSearch);
      }
      myFinalRunnable = () -> ActionManagerImpl.perform(value.myAction, value.myPresentation, myContext, ActionPlaces.POPUP, null);
      return FINAL_CHOICE;
    }

    @Override
    public Runnable getFinalRunnable() {
      return myFinalRunnable;
    }
  }
}
