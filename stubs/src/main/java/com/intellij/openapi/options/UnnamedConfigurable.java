// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** A settings form: created, reset from the settings, asked whether it was changed, applied, disposed. */
public interface UnnamedConfigurable {
  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();

  void disposeUIResources();
}
