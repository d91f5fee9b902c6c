// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

/** The languages every host has: plain text (the language of the plain-text file type). */
public class StdLanguages {
  public static final Language TEXT = new Language("TEXT") {
    @Override
    public String getDisplayName() {
      return "Plain text";
    }
  };
}
