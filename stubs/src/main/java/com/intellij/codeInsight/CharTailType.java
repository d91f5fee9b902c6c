// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;

/** A tail of one character, not doubled when the character is already there. */
public class CharTailType extends TailType {
  private final char myChar;

  public CharTailType(char c) {
    myChar = c;
  }

  @Override
  public int processTail(Editor editor, int tailOffset) {
    CharSequence text = editor.getDocument().getCharsSequence();
    if (tailOffset < text.length() && text.charAt(tailOffset) == myChar) return tailOffset + 1;
    editor.getDocument().insertString(tailOffset, String.valueOf(myChar));
    return tailOffset + 1;
  }

  @Override
  public String getTailText() {
    return String.valueOf(myChar);
  }

  @Override
  public String toString() {
    return "CharTailType:'" + myChar + "'";
  }
}
