// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

/** A popup showing the values of a {@link ListPopupStep}. */
public interface ListPopup extends JBPopup {
  ListPopupStep getListStep();

  /** Chooses the selected value, as Enter does. */
  void handleSelect(boolean handleFinalChoices);
}
