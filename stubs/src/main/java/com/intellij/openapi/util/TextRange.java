// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

/** A half-open range [start, end) of text offsets. */
public class TextRange implements Segment {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);

  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset || startOffset < 0) throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) {
    return new TextRange(startOffset, endOffset);
  }

  public static TextRange create(Segment segment) {
    return new TextRange(segment.getStartOffset(), segment.getEndOffset());
  }

  public static TextRange from(int offset, int length) {
    return new TextRange(offset, offset + length);
  }

  public static TextRange allOf(String s) {
    return new TextRange(0, s.length());
  }

  @Override
  public final int getStartOffset() {
    return myStartOffset;
  }

  @Override
  public final int getEndOffset() {
    return myEndOffset;
  }

  public final int getLength() {
    return myEndOffset - myStartOffset;
  }

  public boolean isEmpty() {
    return myStartOffset >= myEndOffset;
  }

  public String substring(String str) {
    return str.substring(myStartOffset, myEndOffset);
  }

  public CharSequence subSequence(CharSequence str) {
    return str.subSequence(myStartOffset, myEndOffset);
  }

  public String replace(String original, String replacement) {
    return original.substring(0, myStartOffset) + replacement + original.substring(myEndOffset);
  }

  public TextRange shiftRight(int delta) {
    return delta == 0 ? this : new TextRange(myStartOffset + delta, myEndOffset + delta);
  }

  public TextRange grown(int length) {
    return new TextRange(myStartOffset, myEndOffset + length);
  }

  public boolean contains(TextRange range) {
    return myStartOffset <= range.getStartOffset() && range.getEndOffset() <= myEndOffset;
  }

  public boolean contains(int offset) {
    return myStartOffset <= offset && offset < myEndOffset;
  }

  public boolean containsOffset(int offset) {
    return myStartOffset <= offset && offset <= myEndOffset;
  }

  public boolean containsRange(int startOffset, int endOffset) {
    return myStartOffset <= startOffset && endOffset <= myEndOffset;
  }

  public boolean intersects(TextRange range) {
    return Math.max(myStartOffset, range.getStartOffset()) <= Math.min(myEndOffset, range.getEndOffset());
  }

  public boolean intersects(int startOffset, int endOffset) {
    return Math.max(myStartOffset, startOffset) <= Math.min(myEndOffset, endOffset);
  }

  /** True when the ranges share at least one offset (touching ends do not count). */
  public boolean intersectsStrict(TextRange range) {
    return Math.max(myStartOffset, range.getStartOffset()) < Math.min(myEndOffset, range.getEndOffset());
  }

  public TextRange intersection(TextRange range) {
    int start = Math.max(myStartOffset, range.getStartOffset());
    int end = Math.min(myEndOffset, range.getEndOffset());
    return start <= end ? new TextRange(start, end) : null;
  }

  public TextRange union(TextRange range) {
    return new TextRange(Math.min(myStartOffset, range.getStartOffset()), Math.max(myEndOffset, range.getEndOffset()));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TextRange)) return false;
    TextRange range = (TextRange)o;
    return myStartOffset == range.myStartOffset && myEndOffset == range.myEndOffset;
  }

  @Override
  public int hashCode() {
    return myStartOffset + myEndOffset;
  }

  @Override
  public String toString() {
    return "(" + myStartOffset + "," + myEndOffset + ")";
  }
}
