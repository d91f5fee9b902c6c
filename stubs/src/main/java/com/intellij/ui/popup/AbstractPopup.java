// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.DimensionService;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.*;
import java.awt.*;
import java.awt.event.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A popup: an undecorated window holding a caption, the content and an advertisement line, shown at a
 * point. Escape and (when asked) a click outside cancel it; closing it disposes it.
 * <p>
 * For tests: {@link #setTestHook} makes show() hand each popup to the hook instead of opening a
 * window; the popup then counts as shown until the hook (or the code) closes it. Without a display
 * and without a hook, a popup is shown without a window.
 */
public class AbstractPopup implements JBPopup {
  private static final List<AbstractPopup> ourVisible = new ArrayList<>();
  private static volatile Consumer<JBPopup> ourTestHook;

  protected final JComponent myComponent;
  protected JComponent myPreferredFocusedComponent;
  private final JPanel myPanel = new JPanel(new BorderLayout());
  private final JLabel myCaption = new JLabel();
  private final JLabel myAdLabel = new JLabel();
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private boolean myResizable;
  private boolean myMovable;
  private boolean myRequestFocus = true;
  private boolean myFocusable = true;
  private boolean myCancelOnClickOutside = true;
  private boolean myCancelKeyEnabled = true;
  private String myDimensionServiceKey;
  private Dimension mySize;
  private JDialog myWindow;
  private boolean myVisible;
  private boolean myClosing;
  private boolean myDisposed;
  private AbstractPopup myParentPopup;

  public AbstractPopup(JComponent component, JComponent preferredFocusedComponent) {
    myComponent = component;
    myPreferredFocusedComponent = preferredFocusedComponent;
    myPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    myCaption.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    myCaption.setVisible(false);
    myAdLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    myAdLabel.setForeground(Color.GRAY);
    myAdLabel.setVisible(false);
    myPanel.add(myCaption, BorderLayout.NORTH);
    if (component != null) myPanel.add(component, BorderLayout.CENTER);
    myPanel.add(myAdLabel, BorderLayout.SOUTH);
  }

  /** For tests: shown popups go to the hook instead of a window; null restores windows. */
  public static void setTestHook(Consumer<JBPopup> hook) {
    ourTestHook = hook;
  }

  /** The popups shown and not yet closed, oldest first. */
  public static List<AbstractPopup> getVisiblePopups() {
    synchronized (ourVisible) {
      return new ArrayList<>(ourVisible);
    }
  }

  public static boolean isAnyPopupVisible() {
    synchronized (ourVisible) {
      return !ourVisible.isEmpty();
    }
  }

  // ---- configuration ----

  public void setCaption(String caption) {
    myCaption.setText(caption);
    myCaption.setVisible(caption != null && !caption.isEmpty());
  }

  public String getCaption() {
    return myCaption.getText();
  }

  public void setResizable(boolean resizable) { myResizable = resizable; }
  public void setMovable(boolean movable) { myMovable = movable; }
  public void setFocusable(boolean focusable) { myFocusable = focusable; }
  public void setCancelOnClickOutside(boolean cancel) { myCancelOnClickOutside = cancel; }
  public void setCancelKeyEnabled(boolean enabled) { myCancelKeyEnabled = enabled; }
  public void setDimensionServiceKey(String key) { myDimensionServiceKey = key; }

  @Override
  public void setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
  }

  @Override
  public void setAdText(String text) {
    setAdText(text, SwingConstants.LEFT);
  }

  @Override
  public void setAdText(String text, int alignment) {
    myAdLabel.setText(text);
    myAdLabel.setHorizontalAlignment(alignment);
    myAdLabel.setVisible(text != null && !text.isEmpty());
  }

  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public JComponent getContent() {
    return myPanel;
  }

  @Override
  public void addListener(JBPopupListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeListener(JBPopupListener listener) {
    myListeners.remove(listener);
  }

  public void setParentPopup(AbstractPopup parent) {
    myParentPopup = parent;
  }

  public AbstractPopup getParentPopup() {
    return myParentPopup;
  }

  // ---- showing ----

  @Override
  public void show(RelativePoint point) {
    if (myDisposed || myVisible) return;
    for (JBPopupListener listener : new ArrayList<>(myListeners)) listener.beforeShown(new LightweightWindowEvent(this));
    myVisible = true;
    synchronized (ourVisible) {
      ourVisible.add(this);
    }
    Consumer<JBPopup> hook = ourTestHook;
    if (hook != null) {
      hook.accept(this);
      return;
    }
    if (GraphicsEnvironment.isHeadless()) return;

    Component anchor = point.getComponent();
    Window owner = anchor == null ? null : anchor instanceof Window ? (Window)anchor : SwingUtilities.getWindowAncestor(anchor);
    myWindow = new JDialog(owner);
    myWindow.setUndecorated(true);
    myWindow.setModalityType(Dialog.ModalityType.MODELESS);
    myWindow.setFocusableWindowState(myFocusable);
    // A popup that does not ask for the focus leaves it where it is when it shows.
    myWindow.setAutoRequestFocus(myRequestFocus);
    myWindow.setResizable(myResizable);
    myWindow.getContentPane().add(myPanel);
    myWindow.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "popupCancel");
    myWindow.getRootPane().getActionMap().put("popupCancel", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (myCancelKeyEnabled) cancel();
      }
    });
    myWindow.addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowLostFocus(WindowEvent e) {
        Window opposite = e.getOppositeWindow();
        if (!myCancelOnClickOutside || isOwnedChild(opposite)) return;
        SwingUtilities.invokeLater(() -> {
          if (myVisible && !isChildPopupVisible()) cancel();
        });
      }
    });
    if (myMovable) installMover();
    myWindow.pack();
    Dimension stored = myDimensionServiceKey == null ? null : DimensionService.getInstance().getSize(myDimensionServiceKey);
    if (mySize != null) myWindow.setSize(mySize);
    else if (stored != null) myWindow.setSize(stored);
    Point location = point.getScreenPoint();
    Rectangle screen = owner != null ? owner.getGraphicsConfiguration().getBounds()
                                     : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    location.x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - myWindow.getWidth()));
    location.y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - myWindow.getHeight()));
    myWindow.setLocation(location);
    myWindow.setVisible(true);
    if (myRequestFocus) focusPreferredComponent();
  }

  private boolean isOwnedChild(Window window) {
    for (Window w = window; w != null; w = w.getOwner()) {
      if (w == myWindow) return true;
    }
    return false;
  }

  private boolean isChildPopupVisible() {
    for (AbstractPopup popup : getVisiblePopups()) {
      if (popup.myParentPopup == this) return true;
    }
    return false;
  }

  private void installMover() {
    MouseAdapter mover = new MouseAdapter() {
      private Point myStart;

      @Override
      public void mousePressed(MouseEvent e) {
        myStart = e.getLocationOnScreen();
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (myStart == null || myWindow == null) return;
        Point now = e.getLocationOnScreen();
        Point location = myWindow.getLocation();
        myWindow.setLocation(location.x + now.x - myStart.x, location.y + now.y - myStart.y);
        myStart = now;
      }
    };
    myCaption.addMouseListener(mover);
    myCaption.addMouseMotionListener(mover);
  }

  public void focusPreferredComponent() {
    JComponent focus = myPreferredFocusedComponent != null ? myPreferredFocusedComponent : myComponent;
    if (myWindow != null) myWindow.toFront();
    if (focus != null) focus.requestFocusInWindow();
  }

  @Override
  public void show(Component owner) {
    showInCenterOf(owner);
  }

  @Override
  public void showUnderneathOf(Component component) {
    show(new RelativePoint(component, new Point(0, component.getHeight())));
  }

  @Override
  public void showInBestPositionFor(DataContext dataContext) {
    show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext));
  }

  @Override
  public void showInBestPositionFor(Editor editor) {
    show(JBPopupFactory.getInstance().guessBestPopupLocation(editor));
  }

  @Override
  public void showInCenterOf(Component component) {
    Dimension size = myPanel.getPreferredSize();
    show(new RelativePoint(component, new Point((component.getWidth() - size.width) / 2, (component.getHeight() - size.height) / 2)));
  }

  @Override
  public void showInFocusCenter() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focused != null) showInCenterOf(focused);
    else show(new RelativePoint((Component)null, new Point(200, 200)));
  }

  // ---- closing ----

  @Override
  public boolean canClose() {
    // This stub always lets the popup close, while the platform popup first asks the cancel
    // callback given to its builder and stays open when that returns false.
    return true;
  }

  @Override
  public void cancel() {
    close(false);
  }

  @Override
  public void closeOk(InputEvent e) {
    close(true);
  }

  /** Hides the popup, tells the listeners (ok: closed by a choice), and disposes it. */
  protected void close(boolean ok) {
    if (myClosing || myDisposed || !canClose()) return;
    myClosing = true;
    try {
      boolean wasVisible = myVisible;
      hideWindow();
      if (wasVisible) {
        for (JBPopupListener listener : new ArrayList<>(myListeners)) listener.onClosed(new LightweightWindowEvent(this, ok));
      }
    }
    finally {
      Disposer.dispose(this);
    }
  }

  private void hideWindow() {
    myVisible = false;
    synchronized (ourVisible) {
      ourVisible.remove(this);
    }
    if (myWindow != null) {
      if (myDimensionServiceKey != null && myResizable) DimensionService.getInstance().setSize(myDimensionServiceKey, myWindow.getSize());
      myWindow.setVisible(false);
      myWindow.dispose();
      myWindow = null;
    }
  }

  @Override
  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    if (myVisible) hideWindow();
  }

  @Override
  public boolean isVisible() {
    return myVisible;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void setSize(Dimension size) {
    mySize = size;
    if (myWindow != null) myWindow.setSize(size);
  }

  @Override
  public void pack(boolean width, boolean height) {
    if (myWindow == null) return;
    Dimension preferred = myWindow.getPreferredSize();
    Dimension size = myWindow.getSize();
    myWindow.setSize(width ? preferred.width : size.width, height ? preferred.height : size.height);
    myWindow.validate();
  }

  @Override
  public Dimension getSize() {
    return myWindow != null ? myWindow.getSize() : mySize != null ? mySize : myPanel.getPreferredSize();
  }

  public Window getPopupWindow() {
    return myWindow;
  }
}
