// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import host.LangExtensions;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/** The icon of an element: what an icon provider gives, else the element's own. */
public abstract class ElementBase extends UserDataHolderBase implements Iconable {
  /** Flag for {@link #createLayeredIcon}: the element is read-only, a lock is drawn over the icon. */
  public static final int FLAGS_LOCKED = 0x800;

  @Nullable
  @Override
  public Icon getIcon(int flags) {
    if (this instanceof PsiElement) {
      for (IconProvider provider : LangExtensions.all("com.intellij.iconProvider", IconProvider.class)) {
        Icon icon = provider.getIcon((PsiElement)this, flags);
        if (icon != null) return icon;
      }
    }
    return getElementIcon(flags);
  }

  /** The element's own icon, when no provider gives one. */
  @Nullable
  protected Icon getElementIcon(int flags) {
    return null;
  }

  /** The icon, with a lock drawn over it when the flags say the element is locked. */
  public static Icon createLayeredIcon(Iconable instance, Icon icon, int flags) {
    if (icon == null || (flags & FLAGS_LOCKED) == 0) return icon;
    return new LockedIcon(icon);
  }

  private static class LockedIcon implements Icon {
    private final Icon myBase;

    LockedIcon(Icon base) {
      myBase = base;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      myBase.paintIcon(c, g, x, y);
      int w = Math.max(4, getIconWidth() / 3), h = Math.max(4, getIconHeight() / 3);
      int lx = x + getIconWidth() - w, ly = y + getIconHeight() - h;
      g.setColor(Color.DARK_GRAY);
      g.fillRect(lx, ly + h / 3, w, h - h / 3);
      g.drawArc(lx + 1, ly, w - 2, 2 * h / 3, 0, 180);
    }

    @Override
    public int getIconWidth() {
      return myBase.getIconWidth();
    }

    @Override
    public int getIconHeight() {
      return myBase.getIconHeight();
    }
  }
}
