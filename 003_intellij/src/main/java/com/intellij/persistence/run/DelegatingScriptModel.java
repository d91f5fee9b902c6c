/*
 * Presents a slice of another script model as a model of its own. Offsets given to it count from
 * the slice start and are shifted by that start before reaching the delegate. Statement indexes
 * count from the first delegate statement found inside the slice. Most calls are forwarded to the
 * delegate, and the slice keeps only the delegate and its range; the static factory instead treats
 * the whole slice as one statement.
 */
package com.intellij.persistence.run;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DelegatingScriptModel implements ScriptModel {
  private final ScriptModel myDelegate;
  /**
   * Range in delegate offsets; its start is the shift between this model's offsets and the
   * delegate's.
   */
  private final TextRange myRange;

  public DelegatingScriptModel(ScriptModel delegate, TextRange range) {
    myDelegate = delegate;
    myRange = range;
  }

  public ScriptModel getDelegate() {
    return myDelegate;
  }

  public TextRange getRangeInDelegate() {
    return myRange;
  }

  public void documentChanged(Document document) {
    myDelegate.documentChanged(document);
  }

  public String getScriptText() {
    return myRange.substring(myDelegate.getScriptText());
  }

  public int getStatementsCount() {
    // getLastStatement already returns an exclusive index, so this is a plain difference. A range
    // that touches no statement has none.
    int first = getFirstStatement();
    return first < 0 ? 0 : getLastStatement() - first;
  }

  public String getParameterAt(int offset) {
    return myDelegate.getParameterAt(offset + myRange.getStartOffset());
  }

  public int getStatementAt(int offset) {
    int idx = myDelegate.getStatementAt(offset + myRange.getStartOffset());
    // Negative results mean no statement and pass through; otherwise delegate index 7 with first
    // statement 5 in range becomes 2.
    return idx < 0 ? idx : idx - getFirstStatement();
  }

  public Set<String> getParameterNames(int queryIndex) {
    int baseIdx = getFirstStatement();
    // With no statement inside the range there are no parameters to report.
    if (baseIdx < 0) return Collections.emptySet();
    return myDelegate.getParameterNames(baseIdx + queryIndex);
  }

  public String getParameterValue(int queryIndex, String parameter) {
    return myDelegate.getParameterValue(getFirstStatement() + queryIndex, parameter);
  }

  public void setParameterValue(int queryIndex, String parameter, String value) {
    myDelegate.setParameterValue(getFirstStatement() + queryIndex, parameter, value);
  }

  public String getStatementText(int index, Condition<String> parameterCondition) {
    int baseIdx = getFirstStatement();
    // With no statement inside the range, the whole slice text serves as the statement text.
    if (baseIdx < 0) return getScriptText();

    String text = myDelegate.getStatementText(baseIdx + index, parameterCondition);
    TextRange r = myDelegate.getStatementRange(baseIdx + index);

    // The first statement also carries any text between the range start and its own start, e.g.
    // range start 10 and statement start 12 prepend delegate characters 10 to 12; the last
    // statement likewise carries text after it up to the range end.
    String head = index == 0 && r.getStartOffset() > myRange.getStartOffset() ?
                  myDelegate.getScriptText().substring(myRange.getStartOffset(), r.getStartOffset()) :
                  "";
    String tail = index == getLastStatement() - 1 - baseIdx && r.getEndOffset() < myRange.getEndOffset() ?
                  myDelegate.getScriptText().substring(r.getEndOffset(), myRange.getEndOffset()) :
                  "";

    return head + text + tail;
  }

  public List<TextRange> getParameterRanges(int queryIndex, String parameterName) {
    int baseIdx = getFirstStatement();
    if (baseIdx < 0) return Collections.emptyList();

    // Copied before the in-place shifts below; each range moves left by the slice start, e.g.
    // [25,30) with start 10 becomes [15,20).
    ArrayList<TextRange> ranges = new ArrayList<TextRange>(myDelegate.getParameterRanges(baseIdx + queryIndex, parameterName));
    for (int i = 0; i < ranges.size(); i++) {
      ranges.set(i, ranges.get(i).shiftRight(-myRange.getStartOffset()));
    }

    return ranges;
  }

  public TextRange getStatementRange(int queryIdx) {
    int baseIdx = getFirstStatement();
    // With no statement, the whole slice is reported as one span from 0 to its length.
    if (baseIdx < 0) return new TextRange(0, myRange.getLength());

    TextRange range = myDelegate.getStatementRange(baseIdx + queryIdx);

    return new TextRange(range.getStartOffset() - myRange.getStartOffset(), range.getEndOffset() - myRange.getStartOffset());
  }

  public ScriptModel subModel(TextRange range) {
    // The range is shifted into delegate offsets and the delegate builds the result, not this
    // slice.
    return myDelegate.subModel(range.shiftRight(myRange.getStartOffset()));
  }

  /**
   * Scans forward from the range start to the first offset that belongs to a statement. Returns -1
   * when none is found.
   */
  private int getFirstStatement() {
    int first = myDelegate.getStatementAt(myRange.getStartOffset());
    for (int i = myRange.getStartOffset() + 1; first < 0 && i <= myRange.getEndOffset(); i++) {
      first = myDelegate.getStatementAt(i);
    }

    return first;
  }

  /**
   * Scans backward from the last offset inside the range and returns one past the index found, an
   * exclusive end; when nothing is found, -1 becomes 0.
   */
  private int getLastStatement() {
    int last = myDelegate.getStatementAt(myRange.getEndOffset() - Math.min(1, myRange.getLength()));
    for (int i = myRange.getEndOffset() - 2; last < 0 && i >= myRange.getStartOffset(); i--) {
      last = myDelegate.getStatementAt(i);
    }

    return last + 1;
  }

  /**
   * Treats the range as exactly one statement whatever the delegate holds; subModel returns this
   * same object when asked for the full range [0, length).
   */
  @NotNull
  public static ScriptModel exact(@NotNull ScriptModel model, @NotNull TextRange range) {
    return new DelegatingScriptModel(model, range) {
      public int getStatementsCount() {
        return 1;
      }

      public TextRange getStatementRange(int queryIdx) {
        return new TextRange(0, getRangeInDelegate().getLength());
      }

      public String getStatementText(int index, Condition<String> parameterCondition) {
        return getScriptText();
      }

      public ScriptModel subModel(TextRange range) {
        return getStatementRange(0).equals(range) ? this : super.subModel(range);
      }
    };
  }
}
