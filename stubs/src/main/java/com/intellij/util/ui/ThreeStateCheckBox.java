// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.JCheckBox;
import java.awt.*;
import java.awt.event.ActionEvent;

/** A check box with a third "don't care" state, which a click passes through when it is enabled. */
public class ThreeStateCheckBox extends JCheckBox {
  public enum State { SELECTED, NOT_SELECTED, DONT_CARE }

  private State myState = State.NOT_SELECTED;
  private boolean myThirdStateEnabled = true;

  public ThreeStateCheckBox() {
    this(null, State.NOT_SELECTED);
  }

  public ThreeStateCheckBox(State initial) {
    this(null, initial);
  }

  public ThreeStateCheckBox(String text, State initial) {
    super(text);
    setState(initial);
  }

  /** A click goes to the next state before the action listeners hear of it. */
  @Override
  protected void fireActionPerformed(ActionEvent event) {
    setState(nextState());
    super.fireActionPerformed(event);
  }

  protected State nextState() {
    switch (myState) {
      case SELECTED: return State.NOT_SELECTED;
      case NOT_SELECTED: return myThirdStateEnabled ? State.DONT_CARE : State.SELECTED;
      default: return State.SELECTED;
    }
  }

  public boolean isThirdStateEnabled() {
    return myThirdStateEnabled;
  }

  public void setThirdStateEnabled(boolean enabled) {
    myThirdStateEnabled = enabled;
  }

  public State getState() {
    return myState;
  }

  public void setState(State state) {
    State old = myState;
    myState = state;
    getModel().setSelected(state == State.SELECTED);
    firePropertyChange("ThreeStateCheckBoxState", old, state);
    repaint();
  }

  @Override
  public void setSelected(boolean selected) {
    setState(selected ? State.SELECTED : State.NOT_SELECTED);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (myState == State.DONT_CARE) {
      // a dash over the box marks the third state
      Insets insets = getInsets();
      int size = Math.min(getHeight() - insets.top - insets.bottom, 13);
      int x = getHorizontalAlignment() == CENTER ? (getWidth() - size) / 2 : insets.left;
      int y = (getHeight() - size) / 2;
      g.setColor(getForeground());
      g.fillRect(x + 3, y + size / 2 - 1, size - 6, 2);
    }
  }
}
