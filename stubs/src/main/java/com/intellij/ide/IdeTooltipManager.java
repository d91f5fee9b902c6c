// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.ui.HintHint;

import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;
import java.awt.Font;

/** Tooltip text panes, as the host makes them. */
public class IdeTooltipManager {
  private static final IdeTooltipManager ourInstance = new IdeTooltipManager();

  public static IdeTooltipManager getInstance() {
    return ourInstance;
  }

  public Font getTextFont(boolean awtTooltip) {
    Font font = UIManager.getFont("ToolTip.font");
    return font != null ? font : UIManager.getFont("Label.font");
  }

  /** A read-only HTML pane showing the text in the tooltip font. */
  public static JEditorPane initPane(String text, HintHint hintHint, JLayeredPane layeredPane) {
    JEditorPane pane = new JEditorPane();
    pane.setEditorKit(new HTMLEditorKit());
    pane.setEditable(false);
    pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    pane.setFont(getInstance().getTextFont(true));
    String html = text == null ? "" : text;
    if (!html.regionMatches(true, 0, "<html>", 0, 6)) html = "<html><body>" + html + "</body></html>";
    pane.setText(html);
    pane.setOpaque(false);
    return pane;
  }
}
