// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

/** The older spelling of {@link TextTransferable}. */
public class TextTransferrable extends TextTransferable {
  public TextTransferrable(String htmlContent, String plainContent) {
    super(htmlContent, plainContent);
  }
}
