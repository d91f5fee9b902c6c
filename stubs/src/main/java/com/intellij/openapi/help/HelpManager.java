// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.help;

import com.intellij.openapi.application.ApplicationManager;

/** Shows help topics. The stand-in host ships no help, so it says which topic was asked for. */
public class HelpManager {
  public static HelpManager getInstance() {
    return ApplicationManager.getApplication().getService(HelpManager.class);
  }

  public void invokeHelp(String id) {
    host.HelpViewer.show(id);
  }
}
