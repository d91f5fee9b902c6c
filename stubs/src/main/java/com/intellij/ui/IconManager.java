// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;
import javax.swing.UIManager;

/** Gives the platform's icons; art the stand-in lacks is a blank placeholder. */
public class IconManager {
  private static final IconManager ourInstance = new IconManager();

  public static IconManager getInstance() {
    return ourInstance;
  }

  public Icon getPlatformIcon(PlatformIcons id) {
    Icon icon = id == PlatformIcons.Folder ? UIManager.getIcon("FileView.directoryIcon")
              : id == PlatformIcons.File ? UIManager.getIcon("FileView.fileIcon")
              : null;
    return icon != null ? icon : EmptyIcon.ICON_16;
  }
}
