// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.*;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

/** Colours, fonts and component-tree helpers, taken from the Swing look and feel in use. */
public class UIUtil {
  public enum FontSize { NORMAL, SMALL, MINI }

  private UIUtil() {
  }

  /**
   * Always false in this stub; the platform's method reports whether the dark Darcula look and
   * feel is the one in use.
   */
  public static boolean isUnderDarcula() {
    return false;
  }

  private static Color color(String key, Color fallback) {
    Color color = UIManager.getColor(key);
    return color == null ? fallback : color;
  }

  public static Color getTableBackground() { return color("Table.background", Color.WHITE); }
  public static Color getTableForeground() { return color("Table.foreground", Color.BLACK); }
  public static Color getTableSelectionBackground() { return color("Table.selectionBackground", new Color(0x3875d7)); }
  public static Color getTableSelectionForeground() { return color("Table.selectionForeground", Color.WHITE); }
  public static Color getTableGridColor() { return color("Table.gridColor", Color.LIGHT_GRAY); }
  public static Color getTextFieldBackground() { return color("TextField.background", Color.WHITE); }
  public static Color getLabelForeground() { return color("Label.foreground", Color.BLACK); }
  public static Color getInactiveTextColor() { return color("textInactiveText", Color.GRAY); }
  public static Color getBorderColor() { return color("Separator.foreground", Color.GRAY); }

  public static Border getTextFieldBorder() {
    Border border = UIManager.getBorder("TextField.border");
    return border == null ? new LineBorder(getBorderColor()) : border;
  }

  public static Font getLabelFont() {
    Font font = UIManager.getFont("Label.font");
    return font == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : font;
  }

  public static Font getLabelFont(FontSize size) {
    Font font = getLabelFont();
    switch (size) {
      case SMALL: return font.deriveFont(font.getSize2D() - 2);
      case MINI: return font.deriveFont(font.getSize2D() - 4);
      default: return font;
    }
  }

  /**
   * These take the look and feel's option-pane icons, or a blank 16-pixel icon when it has none;
   * the platform returns its own balloon icons instead.
   */
  public static Icon getBalloonErrorIcon() { return icon("OptionPane.errorIcon"); }
  public static Icon getBalloonInformationIcon() { return icon("OptionPane.informationIcon"); }
  public static Icon getBalloonWarningIcon() { return icon("OptionPane.warningIcon"); }

  static Icon icon(String key) {
    Icon icon = UIManager.getIcon(key);
    return icon == null ? EmptyIcon.ICON_16 : icon;
  }

  public static BufferedImage createImage(int width, int height, int type) {
    return new BufferedImage(Math.max(1, width), Math.max(1, height), type);
  }

  /** The first component of the given class in the tree under (and including) the given one, breadth first. */
  public static <T extends JComponent> T findComponentOfType(JComponent parent, Class<T> cls) {
    // The search here is breadth first, while the platform's method searches depth first, so when
    // several components match, the two can return different ones.
    if (parent == null) return null;
    java.util.ArrayDeque<Component> queue = new java.util.ArrayDeque<>();
    queue.add(parent);
    while (!queue.isEmpty()) {
      Component c = queue.poll();
      if (cls.isInstance(c)) return cls.cast(c);
      if (c instanceof Container) {
        for (Component child : ((Container)c).getComponents()) queue.add(child);
      }
    }
    return null;
  }

  public static <T> T getParentOfType(Class<? extends T> cls, Component c) {
    for (Component p = c; p != null; p = p.getParent()) {
      if (cls.isInstance(p)) return cls.cast(p);
    }
    return null;
  }

  public static boolean isFocusAncestor(JComponent component) {
    Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return owner != null && (owner == component || SwingUtilities.isDescendingFrom(owner, component));
  }

  public static void setEnabled(Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) setEnabled(child, enabled, true);
    }
  }

  public static void setLineStyleAngled(JTree tree) {
    tree.putClientProperty("JTree.lineStyle", "Angled");
  }

  /** Grows the dialog that holds the component so that the component gets its preferred size. */
  public static void setupEnclosingDialogBounds(JComponent component) {
    component.revalidate();
    component.repaint();
    Window window = SwingUtilities.getWindowAncestor(component);
    if (window != null) {
      Dimension size = window.getSize();
      Dimension pref = window.getPreferredSize();
      window.setSize(Math.max(size.width, pref.width), Math.max(size.height, pref.height));
      window.validate();
    }
  }

  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  public static void invokeAndWaitIfNeeded(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException)cause;
      if (cause instanceof Error) throw (Error)cause;
      throw new RuntimeException(cause);
    }
  }
}
