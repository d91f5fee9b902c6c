// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.TokenType;
import org.jetbrains.annotations.NotNull;

/** A node that the parser marked as a syntax error, with the message. */
public class ErrorElement extends CompositeElement {
  private final String myErrorDescription;

  public ErrorElement(@NotNull String errorDescription) {
    super(TokenType.ERROR_ELEMENT);
    myErrorDescription = errorDescription;
  }

  @NotNull
  public String getErrorDescription() {
    return myErrorDescription;
  }

  @Override
  protected CompositeElement createCopy() {
    return new ErrorElement(myErrorDescription);
  }
}
