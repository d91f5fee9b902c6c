// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** Thrown when an element that is no longer (or never was) in a valid tree is asked for what it cannot give. */
public class PsiInvalidElementAccessException extends RuntimeException {
  public PsiInvalidElementAccessException(PsiElement element, String message) {
    super(message + ": " + (element == null ? "null" : element.getClass().getName()));
  }
}
