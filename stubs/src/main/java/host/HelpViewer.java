// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

/** The stand-in's help: it has no help pages, so it names the topic that was asked for. */
public class HelpViewer {
  public static void show(String helpId) {
    if (GraphicsEnvironment.isHeadless()) return;
    JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                                  "No help is installed with this host.\nHelp topic: " + helpId, "Help", JOptionPane.INFORMATION_MESSAGE);
  }
}
