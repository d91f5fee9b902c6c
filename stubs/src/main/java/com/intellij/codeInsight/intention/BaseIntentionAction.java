// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

/** An intention whose text may be set. */
public abstract class BaseIntentionAction implements IntentionAction {
  private String myText = "";

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  protected void setText(@NotNull String text) {
    myText = text;
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Override
  public String toString() {
    return getText();
  }
}
