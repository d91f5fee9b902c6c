// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

/** A named settings page. */
public interface Configurable extends UnnamedConfigurable {
  Configurable[] EMPTY_ARRAY = new Configurable[0];

  String getDisplayName();

  String getHelpTopic();
}
