// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

/**
 * A range that the document moves on each change: text inserted before it shifts it, text inserted
 * inside it widens it, text inserted at its edges stays out unless it is greedy to that side; removing
 * all of its text (when it had any) makes it invalid.
 */
public class RangeMarkerImpl extends UserDataHolderBase implements RangeMarker {
  private final Document myDocument;
  private int myStart;
  private int myEnd;
  private boolean myValid = true;
  private boolean myGreedyLeft;
  private boolean myGreedyRight;

  protected RangeMarkerImpl(@NotNull DocumentImpl document, int start, int end) {
    if (start < 0 || end > document.getTextLength() || start > end) {
      throw new IndexOutOfBoundsException("range " + start + ".." + end + " of " + document.getTextLength());
    }
    myDocument = document;
    myStart = start;
    myEnd = end;
  }

  void documentChanged(int offset, int oldLength, int newLength) {
    int changeEnd = offset + oldLength;
    int delta = newLength - oldLength;
    if (oldLength == 0) {
      if (offset < myStart || offset == myStart && !myGreedyLeft && !(myStart == myEnd && myGreedyRight)) {
        myStart += delta;
        myEnd += delta;
      }
      else if (offset < myEnd || offset == myEnd && myGreedyRight || offset == myStart && myGreedyLeft) {
        myEnd += delta;
      }
      return;
    }
    if (changeEnd <= myStart) {
      myStart += delta;
      myEnd += delta;
    }
    else if (offset >= myEnd) {
      // after the marker: nothing moves
    }
    else if (offset <= myStart && changeEnd >= myEnd) {
      // all of its text is gone
      if (myEnd > myStart) myValid = false;
      else myStart = myEnd = offset;
    }
    else if (offset >= myStart && changeEnd <= myEnd) {
      myEnd += delta;
    }
    else if (offset < myStart) {
      // the change takes the marker's start
      myStart = offset + newLength;
      myEnd += delta;
    }
    else {
      // the change takes the marker's end
      myEnd = offset;
    }
  }

  @NotNull
  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public int getStartOffset() {
    return myStart;
  }

  @Override
  public int getEndOffset() {
    return myEnd;
  }

  @Override
  public boolean isValid() {
    return myValid;
  }

  @Override
  public void setGreedyToLeft(boolean greedy) {
    myGreedyLeft = greedy;
  }

  @Override
  public void setGreedyToRight(boolean greedy) {
    myGreedyRight = greedy;
  }

  @Override
  public boolean isGreedyToLeft() {
    return myGreedyLeft;
  }

  @Override
  public boolean isGreedyToRight() {
    return myGreedyRight;
  }

  @Override
  public void dispose() {
    myValid = false;
  }

  @Override
  public String toString() {
    return "RangeMarker" + (myValid ? "" : "(invalid)") + "[" + myStart + ", " + myEnd + "]";
  }
}
