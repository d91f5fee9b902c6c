// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.Function;

import javax.swing.*;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/** Makes a popup over a list: a click or Enter on an item runs the chosen callback and closes the popup. */
public class PopupChooserBuilder {
  private final JList myList;
  private String myTitle;
  private boolean myMovable;
  private boolean myRequestFocus = true;
  private Runnable myItemChosenRunnable;
  private Function<Object, String> myFilteringFunction;
  private Component[] myFocusOwners = new Component[0];
  private final List<JBPopupListener> myListeners = new ArrayList<>();

  public PopupChooserBuilder(JList list) {
    myList = list;
  }

  public PopupChooserBuilder setTitle(String title) {
    myTitle = title;
    return this;
  }

  public PopupChooserBuilder setMovable(boolean movable) {
    myMovable = movable;
    return this;
  }

  public PopupChooserBuilder setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
    return this;
  }

  public PopupChooserBuilder setItemChoosenCallback(Runnable runnable) {
    myItemChosenRunnable = runnable;
    return this;
  }

  /** Typing over the list selects the items whose text (as the function gives it) matches. */
  @SuppressWarnings("unchecked")
  public PopupChooserBuilder setFilteringEnabled(Function<Object, String> namer) {
    myFilteringFunction = namer;
    return this;
  }

  /**
   * The focus owners are only stored, and createPopup never reads them, while the platform passes
   * them on to the popup it builds.
   */
  public PopupChooserBuilder setFocusOwners(Component[] focusOwners) {
    myFocusOwners = focusOwners;
    return this;
  }

  public PopupChooserBuilder addListener(JBPopupListener listener) {
    myListeners.add(listener);
    return this;
  }

  public JBPopup createPopup() {
    if (myList.getSelectedIndex() < 0 && myList.getModel().getSize() > 0) myList.setSelectedIndex(0);
    JBScrollPane scrollPane = new JBScrollPane(myList);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    AbstractPopup popup = new AbstractPopup(scrollPane, myList);
    popup.setCaption(myTitle);
    popup.setMovable(myMovable);
    popup.setRequestFocus(myRequestFocus);
    for (JBPopupListener listener : myListeners) popup.addListener(listener);
    if (myFilteringFunction != null) {
      Function<Object, String> namer = myFilteringFunction;
      new ListSpeedSearch(myList, o -> String.valueOf(namer.fun(o)));
    }
    Runnable choose = () -> {
      if (myList.getSelectedIndex() < 0) return;
      popup.closeOk(null);
      if (myItemChosenRunnable != null) myItemChosenRunnable.run();
    };
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && myList.locationToIndex(e.getPoint()) >= 0) choose.run();
      }
    });
    myList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "popupChoose");
    myList.getActionMap().put("popupChoose", new AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        choose.run();
      }
    });
    return popup;
  }
}
