// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

/** An action whose presentation carries a selected state under SELECTED_PROPERTY. */
public interface Toggleable {
  String SELECTED_PROPERTY = "selected";
}
