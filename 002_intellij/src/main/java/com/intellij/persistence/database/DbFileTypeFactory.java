/*
 * Subclasses the base factory unchanged, except that construction first passes the injected
 * verifier to PluginVerifier.verifyUltimatePlugin.
 */
package com.intellij.persistence.database;

import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;

public class DbFileTypeFactory extends DbFileTypeFactoryBase {
  public DbFileTypeFactory(final UltimateVerifier verifier) {
    PluginVerifier.verifyUltimatePlugin(verifier);
  }
}
