// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

/** A popup was shown or closed; ok says whether it was closed by a choice rather than cancelled. */
public class LightweightWindowEvent {
  private final JBPopup myPopup;
  private final boolean myOk;

  public LightweightWindowEvent(JBPopup popup) {
    this(popup, false);
  }

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    myPopup = popup;
    myOk = ok;
  }

  public JBPopup asPopup() {
    return myPopup;
  }

  public boolean isOk() {
    return myOk;
  }
}
