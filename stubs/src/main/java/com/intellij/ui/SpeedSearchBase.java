// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.ui.speedSearch.SpeedSearchSupply;

import javax.swing.*;
import java.awt.*;
import java.awt.event.*;

/**
 * Typing over a list, table or tree selects the next item whose text matches what was typed; the
 * typed text shows in a small label over the component. Up and Down go to the previous and next
 * match; Escape, a click or losing the focus ends the search.
 */
public abstract class SpeedSearchBase<Comp extends JComponent> extends SpeedSearchSupply {
  protected final Comp myComponent;
  private SpeedSearchComparator myComparator = new SpeedSearchComparator(false);
  private String myPrefix = "";
  private JLabel myLabel;

  public SpeedSearchBase(Comp component) {
    myComponent = component;
    component.putClientProperty(SPEED_SEARCH_COMPONENT_MARKER, this);
    component.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        if (e.isConsumed() || e.isAltDown() || e.isControlDown() || e.isMetaDown()) return;
        char c = e.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) return;
        if (c == ' ' && myPrefix.isEmpty()) return;
        type(myPrefix + c);
        e.consume();
      }

      @Override
      public void keyPressed(KeyEvent e) {
        if (myPrefix.isEmpty()) return;
        // Only Escape, Backspace, Up, Down and Enter act while searching here, while the
        // platform's speed search also jumps to the first and last match on Home and End.
        switch (e.getKeyCode()) {
          case KeyEvent.VK_ESCAPE: hide(); e.consume(); break;
          case KeyEvent.VK_BACK_SPACE:
            String shorter = myPrefix.substring(0, myPrefix.length() - 1);
            if (shorter.isEmpty()) hide(); else type(shorter);
            e.consume();
            break;
          case KeyEvent.VK_DOWN: selectMatch(true, false); e.consume(); break;
          case KeyEvent.VK_UP: selectMatch(false, false); e.consume(); break;
          case KeyEvent.VK_ENTER: hide(); break;
          default:
        }
      }
    });
    component.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        hide();
      }
    });
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        hide();
      }
    });
  }

  public void setComparator(SpeedSearchComparator comparator) {
    myComparator = comparator;
  }

  @Override
  public SpeedSearchComparator getComparator() {
    return myComparator;
  }

  @Override
  public String getEnteredPrefix() {
    return myPrefix;
  }

  @Override
  public boolean isPopupActive() {
    return !myPrefix.isEmpty();
  }

  /** The items in view order. */
  protected abstract Object[] getAllElements();

  protected abstract int getSelectedIndex();

  protected abstract String getElementText(Object element);

  protected abstract void selectElement(Object element, String selectedText);

  /** Sets the typed text and selects the first match from the current item on. */
  public void type(String prefix) {
    myPrefix = prefix;
    showLabel();
    selectMatch(true, true);
    myComponent.repaint();
  }

  private void selectMatch(boolean forward, boolean includeCurrent) {
    Object[] elements = getAllElements();
    int n = elements.length;
    if (n == 0) return;
    int start = Math.max(0, getSelectedIndex());
    for (int k = includeCurrent ? 0 : 1; k <= n; k++) {
      int i = ((forward ? start + k : start - k) % n + n) % n;
      String text = getElementText(elements[i]);
      if (text != null && myComparator.matchingFragment(myPrefix, text)) {
        selectElement(elements[i], text);
        return;
      }
    }
  }

  private void showLabel() {
    JRootPane rootPane = myComponent.getRootPane();
    if (rootPane == null) return;
    JLayeredPane layeredPane = rootPane.getLayeredPane();
    if (myLabel == null) {
      myLabel = new JLabel();
      myLabel.setOpaque(true);
      myLabel.setBackground(new Color(0xffffe1));
      myLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }
    if (myLabel.getParent() != layeredPane) layeredPane.add(myLabel, JLayeredPane.POPUP_LAYER);
    myLabel.setText(" Search for: " + myPrefix + " ");
    Dimension size = myLabel.getPreferredSize();
    Point p = SwingUtilities.convertPoint(myComponent, myComponent.getVisibleRect().getLocation(), layeredPane);
    myLabel.setBounds(p.x, Math.max(0, p.y - size.height), size.width, size.height);
  }

  public void hide() {
    if (myPrefix.isEmpty()) return;
    myPrefix = "";
    if (myLabel != null && myLabel.getParent() != null) {
      Container parent = myLabel.getParent();
      parent.remove(myLabel);
      parent.repaint();
    }
    myComponent.repaint();
  }
}
