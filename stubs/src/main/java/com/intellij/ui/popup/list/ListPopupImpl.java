// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.popup.AbstractPopup;

import javax.swing.*;
import java.awt.*;
import java.awt.event.*;

/**
 * A popup listing the values of a {@link ListPopupStep}. Enter or a click chooses the selected value:
 * a value with a further step opens it in a popup beside this one; a final choice closes the popups
 * and then runs the step's final runnable. Escape cancels.
 */
public class ListPopupImpl extends AbstractPopup implements ListPopup {
  private final ListPopupStep myStep;
  private final JBList<Object> myList;
  private boolean myCanceledNotified;

  @SuppressWarnings("unchecked")
  public ListPopupImpl(ListPopupStep step) {
    super(new JBScrollPane(), null);
    myStep = step;
    DefaultListModel<Object> model = new DefaultListModel<>();
    for (Object value : step.getValues()) model.addElement(value);
    myList = new JBList<>(model);
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myList.setCellRenderer(getListElementRenderer());
    ((JScrollPane)myComponent).setViewportView(myList);
    ((JScrollPane)myComponent).setBorder(BorderFactory.createEmptyBorder());
    myPreferredFocusedComponent = myList;
    setCaption(step.getTitle());
    int index = step.getDefaultOptionIndex();
    if (index < 0 || index >= model.size() || !step.isSelectable(model.get(index))) {
      index = -1;
      for (int i = 0; i < model.size(); i++) {
        if (step.isSelectable(model.get(i))) { index = i; break; }
      }
    }
    if (index >= 0) myList.setSelectedIndex(index);
    if (step.isSpeedSearchEnabled()) new ListSpeedSearch(myList, value -> step.getTextFor(value));

    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        int i = myList.locationToIndex(e.getPoint());
        if (i < 0 || !myList.getCellBounds(i, i).contains(e.getPoint())) return;
        myList.setSelectedIndex(i);
        handleSelect(true);
      }
    });
    InputMap inputMap = myList.getInputMap(JComponent.WHEN_FOCUSED);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "popupChoose");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "popupSubstep");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "popupBack");
    myList.getActionMap().put("popupChoose", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handleSelect(true);
      }
    });
    myList.getActionMap().put("popupSubstep", new AbstractAction() {
      @Override
      @SuppressWarnings("unchecked")
      public void actionPerformed(ActionEvent e) {
        Object value = myList.getSelectedValue();
        if (value != null && myStep.hasSubstep(value)) handleSelect(false);
      }
    });
    myList.getActionMap().put("popupBack", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (getParentPopup() != null) cancel();
      }
    });
  }

  protected ListCellRenderer getListElementRenderer() {
    return new PopupListElementRenderer(this);
  }

  @Override
  public ListPopupStep getListStep() {
    return myStep;
  }

  public JList getList() {
    return myList;
  }

  /** Selects the value in the list (for a caller that then chooses it). */
  public void setSelectedValue(Object value) {
    myList.setSelectedValue(value, true);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void handleSelect(boolean handleFinalChoices) {
    Object value = myList.getSelectedValue();
    if (value == null || !myStep.isSelectable(value)) return;
    if (!handleFinalChoices && !myStep.hasSubstep(value)) return;
    PopupStep next = myStep.onChosen(value, handleFinalChoices);
    if (next == PopupStep.FINAL_CHOICE) {
      closeChain();
      Runnable finalRunnable = myStep.getFinalRunnable();
      if (finalRunnable != null) SwingUtilities.invokeLater(finalRunnable);
      return;
    }
    // Only a list step opens a further popup in this stub; any other step kind returned here, such
    // as a tree step, opens nothing, while the platform's popup opens a matching popup for each
    // kind of step it supports.
    if (next instanceof ListPopupStep) openSubstep((ListPopupStep)next);
  }

  private void openSubstep(ListPopupStep step) {
    ListPopupImpl child = new ListPopupImpl(step);
    child.setParentPopup(this);
    int index = myList.getSelectedIndex();
    Rectangle bounds = index >= 0 ? myList.getCellBounds(index, index) : new Rectangle(0, 0, myList.getWidth(), 0);
    child.addListener(new JBPopupAdapter() {
      @Override
      public void onClosed(LightweightWindowEvent event) {
        if (!isDisposed() && isVisible()) focusPreferredComponent();
      }
    });
    child.show(new RelativePoint(myList, new Point(bounds.x + bounds.width, bounds.y)));
  }

  /** Closes this popup and the popups it was opened from, as chosen. */
  private void closeChain() {
    AbstractPopup popup = this;
    while (popup != null) {
      AbstractPopup parent = popup.getParentPopup();
      popup.closeOk(null);
      popup = parent;
    }
  }

  @Override
  protected void close(boolean ok) {
    if (!ok && !myCanceledNotified && isVisible()) {
      myCanceledNotified = true;
      myStep.canceled();
    }
    super.close(ok);
  }
}
