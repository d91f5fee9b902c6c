// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A bubble: an undecorated window beside the point, hidden on a click or after the fade-out time. */
public class BalloonImpl implements Balloon {
  private final JComponent myContent;
  private final long myFadeoutTime;
  private final Insets myInsets;
  private final Color myFillColor;
  private JWindow myWindow;
  private boolean myShown;
  private boolean myDisposed;

  BalloonImpl(JComponent content, long fadeoutTime, Insets insets, Color fillColor) {
    myContent = content;
    myFadeoutTime = fadeoutTime;
    myInsets = insets;
    myFillColor = fillColor;
  }

  public JComponent getContent() {
    return myContent;
  }

  public boolean isShown() {
    return myShown;
  }

  @Override
  public void show(RelativePoint target, Position preferredPosition) {
    if (myDisposed) return;
    myShown = true;
    if (!GraphicsEnvironment.isHeadless() && target.getComponent() != null && target.getComponent().isShowing()) {
      Window owner = SwingUtilities.getWindowAncestor(target.getComponent());
      myWindow = new JWindow(owner);
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                                                         BorderFactory.createEmptyBorder(myInsets.top, myInsets.left, myInsets.bottom, myInsets.right)));
      panel.setBackground(myFillColor != null ? myFillColor : new Color(0xffffe1));
      myContent.setOpaque(false);
      panel.add(myContent, BorderLayout.CENTER);
      panel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          hide();
        }
      });
      myWindow.getContentPane().add(panel);
      myWindow.pack();
      Point p = target.getScreenPoint();
      Dimension size = myWindow.getSize();
      switch (preferredPosition) {
        case above: p.translate(-size.width / 2, -size.height); break;
        case below: p.translate(-size.width / 2, 0); break;
        case atLeft: p.translate(-size.width, -size.height / 2); break;
        case atRight: p.translate(0, -size.height / 2); break;
        default:
      }
      // Kept inside the owner window, so a point near its edge does not push the text out of sight.
      if (owner != null) {
        Rectangle bounds = owner.getBounds();
        p.x = Math.max(bounds.x, Math.min(p.x, bounds.x + bounds.width - size.width));
      }
      myWindow.setLocation(p);
      myWindow.setVisible(true);
    }
    if (myFadeoutTime > 0) {
      Timer timer = new Timer((int)myFadeoutTime, e -> hide());
      timer.setRepeats(false);
      timer.start();
    }
  }

  @Override
  public void hide() {
    myShown = false;
    if (myWindow != null) {
      myWindow.setVisible(false);
      myWindow.dispose();
      myWindow = null;
    }
    myDisposed = true;
  }

  @Override
  public void dispose() {
    hide();
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  static final class Builder implements BalloonBuilder {
    private final JComponent myContent;
    private long myFadeoutTime = 5000;
    private Insets myInsets = new Insets(5, 8, 5, 8);
    private Color myFillColor;

    Builder(JComponent content) {
      myContent = content;
    }

    @Override public BalloonBuilder setFadeoutTime(long fadeoutTime) { myFadeoutTime = fadeoutTime; return this; }
    @Override public BalloonBuilder setContentInsets(Insets insets) { myInsets = insets; return this; }
    @Override public BalloonBuilder setFillColor(Color color) { myFillColor = color; return this; }
    /**
     * The flag is ignored in this stub, so a click outside never hides the balloon and only a
     * click on it or the fade-out time does, unlike the platform balloon, which honours the flag.
     */
    @Override public BalloonBuilder setHideOnClickOutside(boolean hide) { return this; }
    @Override public Balloon createBalloon() { return new BalloonImpl(myContent, myFadeoutTime, myInsets, myFillColor); }
  }
}
