// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.notification.NotificationType;

import javax.swing.Icon;
import javax.swing.UIManager;
import java.awt.Color;

/** The kind of a message or balloon: its icon and colours. */
public final class MessageType {
  public static final MessageType ERROR = new MessageType("OptionPane.errorIcon", new Color(0xffcccc), Color.RED, NotificationType.ERROR);
  public static final MessageType INFO = new MessageType("OptionPane.informationIcon", new Color(0xbaeeba), new Color(0x008000), NotificationType.INFORMATION);
  public static final MessageType WARNING = new MessageType("OptionPane.warningIcon", new Color(0xf9f78e), new Color(0xa0a000), NotificationType.WARNING);

  private final String myIconKey;
  private final Color myPopupBackground;
  private final Color myTitleForeground;
  private final NotificationType myNotificationType;

  private MessageType(String iconKey, Color popupBackground, Color titleForeground, NotificationType notificationType) {
    myIconKey = iconKey;
    myPopupBackground = popupBackground;
    myTitleForeground = titleForeground;
    myNotificationType = notificationType;
  }

  public NotificationType toNotificationType() {
    return myNotificationType;
  }

  public Icon getDefaultIcon() {
    // Takes the Swing look-and-feel option-pane icon, which is null when the look and feel lacks
    // it, whereas the platform returns its own bundled icons.
    return UIManager.getIcon(myIconKey);
  }

  public Color getPopupBackground() {
    return myPopupBackground;
  }

  public Color getTitleForeground() {
    return myTitleForeground;
  }
}
