// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.net;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;

public class IOExceptionDialog {
  /** Shows an I/O error and asks whether to try again; true for "Try Again". */
  public static boolean showErrorDialog(final String title, final String text) {
    if (GraphicsEnvironment.isHeadless()) return false;
    final boolean[] retry = new boolean[1];
    Runnable ask = () -> {
      Object[] options = {"Try Again", "Cancel"};
      int choice = JOptionPane.showOptionDialog(null, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
      retry[0] = choice == 0;
    };
    if (SwingUtilities.isEventDispatchThread()) ask.run();
    else {
      try {
        SwingUtilities.invokeAndWait(ask);
      }
      catch (Exception e) {
        return false;
      }
    }
    return retry[0];
  }
}
