// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

/** Shows a line of text in the status bar. */
public interface StatusBarInfo {
  void setInfo(String text);

  String getInfo();
}
