// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** Puts highlight infos into a document's markup (shown by all its editors), replacing a group's earlier ones. */
public class UpdateHighlightersUtil {
  private static final Key<Integer> GROUP = Key.create("UpdateHighlightersUtil.group");
  private static final Key<HighlightInfo> INFO = Key.create("UpdateHighlightersUtil.info");

  /** Removes the group's highlighters that touch [start, end] and adds the infos' ones. */
  public static void setHighlightersToEditor(@NotNull Project project, @NotNull Document document, int startOffset, int endOffset,
                                             @NotNull Collection<HighlightInfo> highlights, EditorColorsScheme colorsScheme, int group) {
    MarkupModel markup = DocumentMarkupModel.forDocument(document, project, true);
    for (RangeHighlighter highlighter : markup.getAllHighlighters()) {
      Integer g = highlighter.getUserData(GROUP);
      if (g == null || g != group) continue;
      if (highlighter.getEndOffset() < startOffset || highlighter.getStartOffset() > endOffset) continue;
      markup.removeHighlighter(highlighter);
    }
    int length = document.getTextLength();
    for (HighlightInfo info : highlights) {
      int start = Math.min(info.getStartOffset(), length), end = Math.min(info.getEndOffset(), length);
      TextAttributes attributes = info.getTextAttributes(null, colorsScheme);
      RangeHighlighter highlighter = markup.addRangeHighlighter(start, end, layer(info.getSeverity()), attributes, HighlighterTargetArea.EXACT_RANGE);
      highlighter.putUserData(GROUP, group);
      highlighter.putUserData(INFO, info);
      highlighter.setErrorStripeTooltip(info.getDescription());
    }
  }

  private static int layer(HighlightSeverity severity) {
    if (severity.compareTo(HighlightSeverity.ERROR) >= 0) return HighlighterLayer.ERROR;
    if (severity.compareTo(HighlightSeverity.WARNING) >= 0) return HighlighterLayer.WARNING;
    if (severity.compareTo(HighlightSeverity.WEAK_WARNING) >= 0) return HighlighterLayer.WEAK_WARNING;
    return HighlighterLayer.ADDITIONAL_SYNTAX + severity.myVal;
  }

  /** The info a highlighter shows, if it came from here. */
  public static HighlightInfo getInfo(RangeHighlighter highlighter) {
    return highlighter.getUserData(INFO);
  }
}
