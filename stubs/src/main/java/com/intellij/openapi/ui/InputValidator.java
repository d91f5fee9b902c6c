// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

/** Checks the text typed into an input dialog. */
public interface InputValidator {
  boolean checkInput(String inputString);

  boolean canClose(String inputString);
}
