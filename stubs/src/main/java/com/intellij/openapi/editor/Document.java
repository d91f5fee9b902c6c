// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

/** Editable text with line numbers, listeners and range markers that follow its changes. */
public interface Document extends UserDataHolder {
  @NotNull
  String getText();

  @NotNull
  String getText(@NotNull TextRange range);

  @NotNull
  CharSequence getCharsSequence();

  @NotNull
  CharSequence getImmutableCharSequence();

  int getTextLength();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void insertString(int offset, @NotNull CharSequence s);

  void deleteString(int startOffset, int endOffset);

  void replaceString(int startOffset, int endOffset, @NotNull CharSequence s);

  void setText(@NotNull CharSequence text);

  boolean isWritable();

  void setReadOnly(boolean isReadOnly);

  long getModificationStamp();

  void addDocumentListener(@NotNull DocumentListener listener);

  void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable);

  void removeDocumentListener(@NotNull DocumentListener listener);

  @NotNull
  RangeMarker createRangeMarker(int startOffset, int endOffset);

  @NotNull
  RangeMarker createRangeMarker(int startOffset, int endOffset, boolean surviveOnExternalChange);

  @NotNull
  RangeMarker createRangeMarker(@NotNull TextRange textRange);
}
