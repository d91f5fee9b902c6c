// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;

/** An action that shows itself in a toolbar through its own component. */
public interface CustomComponentAction {
  /** The presentation's client property under which a toolbar keeps the created component. */
  String CUSTOM_COMPONENT_PROPERTY = "customComponent";

  JComponent createCustomComponent(Presentation presentation);
}
