// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

/** What an editor shows besides the text; the stand-in's editor keeps the values and shows no gutter. */
public interface EditorSettings {
  boolean isLineNumbersShown();

  void setLineNumbersShown(boolean shown);

  boolean isFoldingOutlineShown();

  void setFoldingOutlineShown(boolean shown);

  boolean isLineMarkerAreaShown();

  void setLineMarkerAreaShown(boolean shown);

  boolean isUseSoftWraps();

  void setUseSoftWraps(boolean use);

  int getAdditionalColumnsCount();

  void setAdditionalColumnsCount(int count);

  int getAdditionalLinesCount();

  void setAdditionalLinesCount(int count);

  boolean isCaretRowShown();

  void setCaretRowShown(boolean shown);

  boolean isRightMarginShown();

  void setRightMarginShown(boolean shown);

  boolean isWhitespacesShown();

  void setWhitespacesShown(boolean shown);
}
