// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.injected.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

/**
 * The document of an injected fragment: a window onto a range of its host document (the range
 * follows the host's changes). Reads and writes go to the host, offsets shifted by the range's start.
 */
public class DocumentWindowImpl extends UserDataHolderBase implements Document {
  private final Document myDelegate;
  private final RangeMarker myHostRange;

  /**
   * Only one contiguous host range makes a fragment in this stub, whereas the platform's document
   * window can join several host pieces with prefix and suffix text between them.
   */
  public DocumentWindowImpl(@NotNull Document delegate, @NotNull TextRange rangeInHost) {
    myDelegate = delegate;
    myHostRange = delegate.createRangeMarker(rangeInHost);
    myHostRange.setGreedyToRight(true);
  }

  @NotNull
  public Document getDelegate() {
    return myDelegate;
  }

  @NotNull
  public TextRange getHostRange() {
    return new TextRange(myHostRange.getStartOffset(), myHostRange.getEndOffset());
  }

  public boolean isValid() {
    return myHostRange.isValid();
  }

  /** The fragment offset of a host offset, kept inside the fragment. */
  public int hostToInjected(int hostOffset) {
    int start = myHostRange.getStartOffset();
    return Math.max(0, Math.min(hostOffset - start, getTextLength()));
  }

  public int injectedToHost(int injectedOffset) {
    return myHostRange.getStartOffset() + Math.max(0, Math.min(injectedOffset, getTextLength()));
  }

  @NotNull
  public TextRange injectedToHost(@NotNull TextRange range) {
    return new TextRange(injectedToHost(range.getStartOffset()), injectedToHost(range.getEndOffset()));
  }

  @NotNull
  @Override
  public String getText() {
    return myDelegate.getText(getHostRange());
  }

  @NotNull
  @Override
  public String getText(@NotNull TextRange range) {
    return getText().substring(range.getStartOffset(), range.getEndOffset());
  }

  @NotNull
  @Override
  public CharSequence getCharsSequence() {
    return getText();
  }

  @NotNull
  @Override
  public CharSequence getImmutableCharSequence() {
    return getText();
  }

  @Override
  public int getTextLength() {
    return myHostRange.getEndOffset() - myHostRange.getStartOffset();
  }

  private DocumentImpl text() {
    return new DocumentImpl(getText());
  }

  @Override
  public int getLineCount() {
    return text().getLineCount();
  }

  @Override
  public int getLineNumber(int offset) {
    return text().getLineNumber(offset);
  }

  @Override
  public int getLineStartOffset(int line) {
    return text().getLineStartOffset(line);
  }

  @Override
  public int getLineEndOffset(int line) {
    return text().getLineEndOffset(line);
  }

  @Override
  public void insertString(int offset, @NotNull CharSequence s) {
    myDelegate.insertString(injectedToHost(offset), s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    myDelegate.deleteString(injectedToHost(startOffset), injectedToHost(endOffset));
  }

  @Override
  public void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    myDelegate.replaceString(injectedToHost(startOffset), injectedToHost(endOffset), s);
  }

  @Override
  public void setText(@NotNull CharSequence text) {
    replaceString(0, getTextLength(), text);
  }

  @Override
  public boolean isWritable() {
    return myDelegate.isWritable();
  }

  @Override
  public void setReadOnly(boolean isReadOnly) {
    myDelegate.setReadOnly(isReadOnly);
  }

  @Override
  public long getModificationStamp() {
    return myDelegate.getModificationStamp();
  }

  @Override
  public void addDocumentListener(@NotNull DocumentListener listener) {
    myDelegate.addDocumentListener(listener);
  }

  @Override
  public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
    myDelegate.addDocumentListener(listener, parentDisposable);
  }

  @Override
  public void removeDocumentListener(@NotNull DocumentListener listener) {
    myDelegate.removeDocumentListener(listener);
  }

  /** A marker of the host over the fragment range (its offsets are the host's). */
  @NotNull
  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return myDelegate.createRangeMarker(injectedToHost(startOffset), injectedToHost(endOffset));
  }

  @NotNull
  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset, boolean surviveOnExternalChange) {
    // The survive-on-external-change flag is dropped and a plain host marker is made, whereas the
    // platform's document window passes the flag on to the host document.
    return createRangeMarker(startOffset, endOffset);
  }

  @NotNull
  @Override
  public RangeMarker createRangeMarker(@NotNull TextRange textRange) {
    return createRangeMarker(textRange.getStartOffset(), textRange.getEndOffset());
  }

  @Override
  public String toString() {
    return "DocumentWindow " + getHostRange() + " of " + myDelegate;
  }
}
