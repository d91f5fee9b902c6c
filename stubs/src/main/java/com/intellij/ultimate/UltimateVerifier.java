// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ultimate;

/** The host's edition check, handed to a plug-in's constructor. Here it never finds a licensed edition. */
public class UltimateVerifier {
  public boolean isUltimate() {
    return false;
  }
}
