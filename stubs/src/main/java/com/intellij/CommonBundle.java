// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij;

import com.intellij.openapi.ui.Messages;

/**
 * The host's common texts.
 */
public class CommonBundle {
  private CommonBundle() {
  }

  public static String getOkButtonText() {
    return Messages.OK_BUTTON;
  }
}
