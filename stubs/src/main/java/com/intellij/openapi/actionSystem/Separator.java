// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
  private static final Separator ourInstance = new Separator();

  private final String myText;

  public Separator() {
    this(null);
  }

  public Separator(String text) {
    myText = text;
  }

  public static Separator getInstance() {
    return ourInstance;
  }

  public String getText() {
    return myText;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  @Override
  public String toString() {
    return "Separator (" + myText + ")";
  }
}
