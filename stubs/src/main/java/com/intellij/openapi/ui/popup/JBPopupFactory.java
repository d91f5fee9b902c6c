// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.MessageType;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.PopupFactoryImpl;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.HyperlinkListener;

/** Makes popups: over a component, a list, a list step, an action group; and balloons. */
public abstract class JBPopupFactory {
  public enum ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  /**
   * This stub takes the instance straight from PopupFactoryImpl instead of looking it up as an
   * application service, as the platform does.
   */
  public static JBPopupFactory getInstance() {
    return PopupFactoryImpl.getInstanceImpl();
  }

  public abstract ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent);

  public abstract PopupChooserBuilder createListPopupBuilder(JList list);

  public abstract ListPopup createListPopup(ListPopupStep step);

  public abstract ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                                   ActionSelectionAid selectionAidMethod, boolean showDisabledActions);

  public abstract BalloonBuilder createBalloonBuilder(JComponent content);

  public abstract BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType, HyperlinkListener listener);

  public abstract RelativePoint guessBestPopupLocation(DataContext dataContext);

  public abstract RelativePoint guessBestPopupLocation(Editor editor);

  public abstract boolean isPopupActive();
}
