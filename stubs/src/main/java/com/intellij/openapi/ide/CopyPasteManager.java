// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ide;

import com.intellij.openapi.application.ApplicationManager;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/** The clipboard: the system's, or one of its own where there is no display. */
public class CopyPasteManager {
  private final Clipboard myClipboard = GraphicsEnvironment.isHeadless() ? new Clipboard("host") : Toolkit.getDefaultToolkit().getSystemClipboard();

  public static CopyPasteManager getInstance() {
    return ApplicationManager.getApplication().getService(CopyPasteManager.class);
  }

  /**
   * In this stub setting contents only writes to the clipboard, while the platform's manager also
   * keeps a history of copied items and notifies its content listeners.
   */
  public void setContents(Transferable content) {
    myClipboard.setContents(content, null);
  }

  public Transferable getContents() {
    return myClipboard.getContents(this);
  }

  @SuppressWarnings("unchecked")
  public <T> T getContents(DataFlavor flavor) {
    Transferable contents = getContents();
    if (contents == null || !contents.isDataFlavorSupported(flavor)) return null;
    try {
      return (T)contents.getTransferData(flavor);
    }
    catch (Exception e) {
      return null;
    }
  }

  public boolean areDataFlavorsAvailable(DataFlavor... flavors) {
    for (DataFlavor flavor : flavors) if (myClipboard.isDataFlavorAvailable(flavor)) return true;
    return false;
  }
}
