// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JComponent;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The text a list, table or tree paints when it shows nothing, made of fragments; a fragment with a
 * listener is a link that a click on it fires.
 */
public class StatusText {
  public static final String DEFAULT_EMPTY_TEXT = "Nothing to show";

  private final JComponent myOwner;
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();
  private final List<ActionListener> myListeners = new ArrayList<>();
  private final List<Rectangle> myBounds = new ArrayList<>();

  /**
   * Here the class is concrete and can be built directly; the platform's StatusText is abstract,
   * and a subclass supplies isStatusVisible to decide when the text shows.
   */
  public StatusText(JComponent owner) {
    myOwner = owner;
    setText(DEFAULT_EMPTY_TEXT);
    if (owner != null) {
      owner.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          ActionListener listener = findListenerAt(e.getPoint());
          if (listener != null) {
            listener.actionPerformed(new ActionEvent(myOwner, ActionEvent.ACTION_PERFORMED, getText()));
            e.consume();
          }
        }
      });
    }
  }

  public String getText() {
    return String.join("", myFragments);
  }

  public StatusText setText(String text) {
    clear();
    return appendText(text == null ? "" : text);
  }

  public StatusText clear() {
    myFragments.clear();
    myAttributes.clear();
    myListeners.clear();
    myBounds.clear();
    repaintOwner();
    return this;
  }

  public StatusText appendText(String text) {
    return appendText(text, SimpleTextAttributes.GRAYED_ATTRIBUTES);
  }

  public StatusText appendText(String text, SimpleTextAttributes attributes) {
    return appendText(text, attributes, null);
  }

  public StatusText appendText(String text, SimpleTextAttributes attributes, ActionListener listener) {
    myFragments.add(text);
    myAttributes.add(attributes);
    myListeners.add(listener);
    repaintOwner();
    return this;
  }

  /** The link listener of the fragment with the given text, for a caller that acts without a mouse. */
  public ActionListener getListener(String fragment) {
    int i = myFragments.indexOf(fragment);
    return i < 0 ? null : myListeners.get(i);
  }

  private void repaintOwner() {
    if (myOwner != null) myOwner.repaint();
  }

  private ActionListener findListenerAt(Point point) {
    for (int i = 0; i < myBounds.size() && i < myListeners.size(); i++) {
      if (myListeners.get(i) != null && myBounds.get(i).contains(point)) return myListeners.get(i);
    }
    return null;
  }

  /** Paints the fragments in one line, centred near the top of the visible part of the owner. */
  public void paint(Component owner, Graphics g) {
    myBounds.clear();
    // This stub paints whenever some fragment text is non-empty; the platform class first asks
    // isStatusVisible and paints nothing when that returns false.
    if (myFragments.isEmpty() || getText().isEmpty()) return;
    Font base = owner.getFont() != null ? owner.getFont() : UIUtil.getLabelFont();
    FontMetrics[] metrics = new FontMetrics[myFragments.size()];
    int width = 0;
    for (int i = 0; i < myFragments.size(); i++) {
      metrics[i] = g.getFontMetrics(base.deriveFont(myAttributes.get(i).getFontStyle()));
      width += metrics[i].stringWidth(myFragments.get(i));
    }
    Rectangle visible = owner instanceof JComponent ? ((JComponent)owner).getVisibleRect() : new Rectangle(owner.getSize());
    int x = visible.x + Math.max(0, (visible.width - width) / 2);
    int y = visible.y + 20;
    for (int i = 0; i < myFragments.size(); i++) {
      SimpleTextAttributes attributes = myAttributes.get(i);
      g.setFont(base.deriveFont(attributes.getFontStyle()));
      Color fg = attributes.getFgColor();
      g.setColor(fg != null ? fg : UIUtil.getInactiveTextColor());
      String text = myFragments.get(i);
      g.drawString(text, x, y + metrics[i].getAscent());
      int w = metrics[i].stringWidth(text);
      if (attributes.isLink()) g.drawLine(x, y + metrics[i].getAscent() + 1, x + w, y + metrics[i].getAscent() + 1);
      myBounds.add(new Rectangle(x, y, w, metrics[i].getHeight()));
      x += w;
    }
  }

  /** Paints the fragments inside a text field: at its left inset, centred vertically. */
  public void paintInline(Component owner, Graphics g) {
    if (myFragments.isEmpty() || getText().isEmpty()) return;
    Font base = owner.getFont() != null ? owner.getFont() : UIUtil.getLabelFont();
    Insets insets = owner instanceof JComponent ? ((JComponent)owner).getInsets() : new Insets(0, 0, 0, 0);
    FontMetrics metrics = g.getFontMetrics(base);
    int x = insets.left;
    int y = (owner.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
    for (int i = 0; i < myFragments.size(); i++) {
      SimpleTextAttributes attributes = myAttributes.get(i);
      g.setFont(base.deriveFont(attributes.getFontStyle()));
      Color fg = attributes.getFgColor();
      g.setColor(fg != null ? fg : UIUtil.getInactiveTextColor());
      g.drawString(myFragments.get(i), x, y);
      x += g.getFontMetrics().stringWidth(myFragments.get(i));
    }
  }
}
