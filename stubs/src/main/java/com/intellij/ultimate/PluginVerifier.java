// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ultimate;

/** The edition verifier: it always refuses, so nothing created behind it is ever created. */
public class PluginVerifier {
  public static void verifyUltimatePlugin(UltimateVerifier verifier) {
    throw new IllegalStateException("The edition check refuses this plug-in: this edition of the host does not include it");
  }
}
