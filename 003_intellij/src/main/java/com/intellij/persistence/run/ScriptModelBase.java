/*
 * Keeps a parsed view of a script document. Statement ranges come from the subclass's
 * reparseStatements, parameter ranges come from a regular expression built from the text-mode
 * settings, and user-entered parameter values are stored per statement index. documentChanged
 * drives the cycle: it refreshes the pattern, re-splits statements and parameters, names the
 * parameters, and moves earlier values onto the new parse by tracking each parameter with an
 * editor range marker. Both range arrays stay sorted by offset, which findRange and the range
 * comparator depend on.
 */
package com.intellij.persistence.run;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;

import gnu.trove.THashMap;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public abstract class ScriptModelBase implements ScriptModel {
  /**
   * Used when patterns are disabled, blank or fail to compile; a literal 'a' followed by the
   * start-of-input anchor cannot match anywhere, so no parameters are found.
   */
  private static final Pattern NOTHING_REGEXP = Pattern.compile("(a\\A)");

  /**
   * Strictly overlapping ranges compare as equal, so Arrays.binarySearch over sorted,
   * non-overlapping parameter ranges finds the parameter that a moved marker range still overlaps;
   * other ranges are ordered by start offset.
   */
  private static final Comparator<TextRange> RANGE_COMPARATOR = new Comparator<TextRange>() {
    public int compare(TextRange o1, TextRange o2) {
      return o1.intersectsStrict(o2) ? 0 : o1.getStartOffset() - o2.getStartOffset();
    }
  };

  protected final DatabaseSettings.TextMode mySettings;
  private Pattern myParameterPattern = NOTHING_REGEXP;

  private String myText;
  private TextRange[] myStatements = new TextRange[0];
  private TextRange[] myParameters = new TextRange[0];
  private String[] myParameterNames = ArrayUtil.EMPTY_STRING_ARRAY;
  /**
   * Statement index to parameter name to value; replaced by a fresh map on every reparse.
   */
  private TIntObjectHashMap<Map<String, String>> myValues = new TIntObjectHashMap<Map<String, String>>();
  /**
   * Each marker follows one parameter occurrence through edits; the value is the range it had at
   * the last parse, used to find its old index and statement.
   */
  private final THashMap<RangeMarker, TextRange> myRangeMarkers = new THashMap<RangeMarker, TextRange>();

  public ScriptModelBase(DatabaseSettings.TextMode settings) {
    mySettings = settings;
  }

  @Nullable
  public PsiFile getFile() {
    return null;
  }

  public void updateSettings() {
    final String newPatternText = StringUtil.join(mySettings.parameterPatterns, "|");
    // Reuses the compiled pattern when the joined text is unchanged; a pattern that fails to
    // compile becomes NOTHING_REGEXP instead of throwing.
    myParameterPattern = mySettings.patternEnabled && !StringUtil.isEmptyOrSpaces(newPatternText)
      ? Comparing.equal(newPatternText, myParameterPattern.pattern()) ? myParameterPattern : compileSafe(newPatternText, NOTHING_REGEXP)
      : NOTHING_REGEXP;
    // Clearing the cached text means the unchanged-text check in documentChanged cannot skip the
    // next reparse.
    myText = null;
  }

  private static Pattern compileSafe(String pattern, Pattern def) {
    try {
      return Pattern.compile(pattern);
    }
    catch (Exception e) {
      return def;
    }
  }

  public void documentChanged(Document document) {
    updateSettings();
    String newText = document.getText();
    if (Comparing.equal(myText, newText)) return;
    myText = newText;
    // The previous arrays are kept so recalcParameterValues can look up the old index, statement
    // and name of each tracked parameter.
    TextRange[] prevStatements = myStatements;
    TextRange[] prevParameters = myParameters;
    String[] prevParameterNames = myParameterNames;
    myStatements = reparseStatements(document);
    // Order matters: reparseParameters reads the myText set above, and recalcParameterValues needs
    // both new arrays.
    myParameters = reparseParameters();
    recalcParameterValues(document, prevStatements, prevParameters, prevParameterNames);
  }

  public String getScriptText() {
    return myText;
  }

  public int getStatementsCount() {
    return myStatements.length;
  }

  @Nullable
  public String getParameterAt(final int offset) {
    int idx = getParameterIndex(offset);
    return idx > -1 ? myParameterNames[idx] : null;
  }

  /**
   * Non-strict search, so an offset just past a parameter's end still finds it unless the next
   * parameter starts there.
   */
  private int getParameterIndex(final int offset) {
    return findRange(offset, 0, false, myParameters);
  }

  public int getStatementAt(final int offset) {
    return findRangeIndexAt(offset, false, false, 0, myStatements);
  }

  public Set<String> getParameterNames(final int queryIndex) {
    Map<String, String> map = myValues.get(queryIndex);
    if (map == null) return Collections.emptySet();
    return map.keySet();
  }

  @Nullable
  public String getParameterValue(int queryIndex, String parameter) {
    Map<String, String> map = myValues.get(queryIndex);
    return map == null ? null : map.get(parameter);
  }

  public void setParameterValue(int queryIndex, final String parameter, final String value) {
    Map<String, String> map = myValues.get(queryIndex);
    if (map == null) myValues.put(queryIndex, map = new HashMap<String, String>(1));
    map.put(parameter, value);
  }

  public String getStatementText(int index, Condition<String> parameterCondition) {
    // Identity check: the shared TRUE condition keeps every parameter, so the raw statement text
    // is returned without substitution.
    if (parameterCondition == Condition.TRUE) return myStatements[index].substring(myText).trim();
    return applyParameters(index, parameterCondition).trim();
  }

  /**
   * Returns the index of the range holding offset; otherwise, unless lineStrict, an offset in a
   * gap goes to a neighbour chosen by classifyString on the gap text, or -1. The previous range is
   * taken if the gap from its end to offset is class 0 or 2 (7 is also accepted after the last
   * range), else the next one if the gap from offset to its start is class 0 or 2. Example: ranges
   * [0,10) and [20,30), a line break at 12, blanks elsewhere, offset 15: findRange gives -2, the
   * left gap is class 1, the right gap class 0, so 1.
   */
  public int findRangeIndexAt(int offset, boolean rangeStrict, boolean lineStrict, int startIndex, TextRange[] ranges) {
    int rangeNo = findRange(offset, startIndex, rangeStrict, ranges);
    if (!lineStrict && rangeNo <= -1) {
      // Decodes the insertion point: idx is the first range starting after offset, so the gap runs
      // from the end of range idx-1 to the start of range idx.
      int idx = rangeNo > -1 ? rangeNo : -rangeNo - 1;
      if (idx < 0 || idx == 0 && ranges.length == 0) return -1;
      int start = idx == 0 ? 0 : ranges[idx - 1].getEndOffset();
      int end = idx == ranges.length ? offset : ranges[idx].getStartOffset();
      int leftClass = classifyString(myText, start, offset);
      int rightClass = classifyString(myText, offset, end);
      if (idx == 0) {
        return rightClass == 0 || rightClass == 2 || rightClass == 4 ? 0 : -1;
      }
      else if (idx == ranges.length) {
        return leftClass == 0 || leftClass == 2 || leftClass == 7 ? idx - 1 : -1;
      }
      else {
        return leftClass == 0 || leftClass == 2 || leftClass == 6 ? idx - 1 :
               rightClass == 0 || rightClass == 2 || rightClass == 4 ? idx : -1;
      }
    }
    else {
      return rangeNo;
    }
  }

  /**
   * Binary search from index start, returning the matching index or -(insertion point + 1) as
   * Arrays.binarySearch does. When not strict, an offset equal to a range's end also counts as
   * inside, unless the next range starts at that same offset. Example: with ranges [0,5) and
   * [8,12), offset 5 gives 0 and offset 6 gives -2.
   */
  private static int findRange(int offset, int start, boolean strict, TextRange[] ranges) {
    int low = start;
    int high = ranges.length - 1;

    while (low <= high) {
      int mid = (low + high) >> 1;
      TextRange midVal = ranges[mid];
      boolean contains = midVal.contains(offset) ||
                         !strict && midVal.getEndOffset() == offset &&
                         (mid >= ranges.length - 1 || ranges[mid + 1].getStartOffset() != offset);

      int cmp = contains ? 0 : midVal.getStartOffset() < offset ? -1 : 1;
      if (cmp < 0)
        low = mid + 1;
      else if (cmp > 0)
        high = mid - 1;
      else
        return mid; // key found
    }
    return -(low + 1); // key not found.
  }


  /**
   * Scanning stops once both the first line break and the first char above space are found; end is
   * clipped to the string length and a null string counts as empty.
   */
  private static int classifyString(String str, int start, int end) {
    int firstNL = -1;
    int firstChar = -1;
    int totalLen = str == null ? 0 : str.length();
    for (int i = start; i < end && i < totalLen && (firstChar < 0 || firstNL < 0); i++) {
      char c = str.charAt(i);
      if (c == '\n' && firstNL < 0) {
        firstNL = i;
      }
      if (c > ' ' && firstChar < 0) {
        firstChar = i;
      }
    }
    if (firstChar < 0) return firstNL < 0 ? 0 : 1;
    if (firstNL < 0) return firstChar < 0 ? 0 : 2;
    return firstChar < firstNL ? 3 : 7; // 0 - whitespace only, 1 - line break without text, 2 - text without line break, 3 - text before line break, 7 - line break before text
  }

  protected abstract TextRange[] reparseStatements(Document document);

  /**
   * Builds the statement text, replacing each parameter that parameterCondition rejects with its
   * stored value for this statement; accepted parameters, and rejected ones with an empty value,
   * are copied unchanged. Example: "a=? and b=?" with names "1" and "2", values "5" and "", and a
   * condition accepting nothing gives "a=5 and b=?".
   */
  private String applyParameters(int queryIndex, Condition<String> parameterCondition) {
    TextRange statementRange = myStatements[queryIndex];
    TextRange paramsInfo = getIndicesRange(statementRange, myParameters);
    if (paramsInfo.getLength() == 0) return statementRange.substring(myText);
    StringBuilder sb = new StringBuilder();
    int curIndex = statementRange.getStartOffset();
    for (int i = paramsInfo.getStartOffset(); i < paramsInfo.getEndOffset(); i++) {
      TextRange range = myParameters[i];
      if (!parameterCondition.value(myParameterNames[i])) {
        String value = getParameterValue(queryIndex, myParameterNames[i]);
        if (StringUtil.isEmpty(value)) {
          sb.append(myText, curIndex, range.getEndOffset());
        }
        else {
          sb.append(myText, curIndex, range.getStartOffset());
          sb.append(value);
        }
        curIndex = range.getEndOffset();
      }
    }
    if (curIndex < statementRange.getEndOffset()) {
      sb.append(myText, curIndex, statementRange.getEndOffset());
    }
    return sb.toString();
  }

  /**
   * Returns the half-open interval of indices of the parameters inside the statement, packed as a
   * TextRange; the second search starts at the first result, a found end index is included by
   * adding one, and a miss uses its insertion point.
   */
  private static TextRange getIndicesRange(final TextRange statementRange, final TextRange[] ranges) {
    final int firstIndex = findRange(statementRange.getStartOffset(), 0, false, ranges);
    final int paramStart = firstIndex < 0 ? -firstIndex - 1 : firstIndex;
    final int lastIndex = findRange(statementRange.getEndOffset(), paramStart, false, ranges);
    final int paramEnd = lastIndex < 0 ? -lastIndex - 1 : lastIndex + 1;
    return new TextRange(paramStart, paramEnd);
  }

  /**
   * Matcher.find yields non-overlapping matches in ascending order, which keeps myParameters
   * sorted.
   */
  protected TextRange[] reparseParameters() {
    Matcher matcher = myParameterPattern.matcher(myText);
    ArrayList<TextRange> ranges = new ArrayList<TextRange>();
    while (matcher.find()) {
      ranges.add(new TextRange(matcher.start(), matcher.end()));
    }
    return ranges.toArray(new TextRange[ranges.size()]);
  }

  /**
   * A match of exactly "?" is named by its position among such placeholders across the whole
   * script, "1", "2" and so on; any other match is named by its own text, so repeated named
   * parameters share one name.
   */
  private void calcParameterNames() {
    myParameterNames = new String[myParameters.length];
    int i = 0;
    int nameIndex = 1;
    for (final TextRange range : myParameters) {
      String name = range.substring(myText);
      myParameterNames[i++] = name.equals("?") ? String.valueOf(nameIndex++) : name;
    }
  }

  /**
   * Rebuilds myValues for the new parse and carries values across by marker; must run after
   * myStatements and myParameters are replaced.
   */
  private void recalcParameterValues(Document document,
                                     final TextRange[] prevStatements,
                                     final TextRange[] prevParameters,
                                     final String[] prevParameterNames) {
    calcParameterNames();
    TIntObjectHashMap<Map<String, String>> prevValues = myValues;
    myValues = new TIntObjectHashMap<Map<String, String>>(myStatements.length);
    boolean[] markerAdded = new boolean[myParameters.length];
    // Drops markers that became invalid, no longer overlap a new parameter, overlap one already
    // claimed by another marker, or whose old parameter, old statement or new statement cannot be
    // found; survivors get their current range stored and their old value copied to the new
    // statement and name.
    for (Iterator<RangeMarker> it = myRangeMarkers.keySet().iterator(); it.hasNext();) {
      final RangeMarker marker = it.next();
      if (!marker.isValid()) {
        it.remove();
        continue;
      }
      TextRange prevRange = myRangeMarkers.get(marker);
      TextRange newRange = TextRange.create(marker);
      int newIndex = Arrays.binarySearch(myParameters, newRange, RANGE_COMPARATOR);
      if (newIndex < 0 || markerAdded[newIndex]) {
        it.remove();
        continue;
      }
      int prevIndex = Arrays.binarySearch(prevParameters, prevRange, RANGE_COMPARATOR);
      // Strict search: a parameter starting exactly at a statement's end does not count as inside
      // it.
      int prevStatement = findRange(prevRange.getStartOffset(), 0, true, prevStatements);
      TextRange newRealRange = myParameters[newIndex];
      int newStatement = findRange(newRealRange.getStartOffset(), 0, true, myStatements);
      if (prevStatement > -1 && prevIndex > -1 && newStatement > -1) {
        markerAdded[newIndex] = true;
        myRangeMarkers.put(marker, newRange);
        String prevValue = prevValues.get(prevStatement).get(prevParameterNames[prevIndex]);
        setParameterValue(newStatement, myParameterNames[newIndex], prevValue);
      }
      else {
        it.remove();
      }
    }
    // Each new parameter not claimed by a surviving marker gets a fresh marker and an empty value
    // in its statement, so getParameterNames lists it.
    for (int i = 0; i < markerAdded.length; i++) {
      if (markerAdded[i]) continue;
      TextRange range = myParameters[i];
      myRangeMarkers.put(document.createRangeMarker(range), range);
      int statement = findRange(range.getStartOffset(), 0, true, myStatements);
      if (statement > -1) {
        setParameterValue(statement, myParameterNames[i], "");
      }
    }
  }

  /**
   * Collects the ranges of every occurrence of parameterName within the given statement, in text
   * order.
   */
  public List<TextRange> getParameterRanges(final int queryIndex, final String parameterName) {
    TextRange info = getIndicesRange(myStatements[queryIndex], myParameters);
    ArrayList<TextRange> result = new ArrayList<TextRange>(info.getLength());
    for (int i = info.getStartOffset(); i < info.getEndOffset(); i++) {
      if (parameterName.equals(myParameterNames[i])) {
        result.add(myParameters[i]);
      }
    }
    return result;
  }

  public TextRange getStatementRange(int queryIdx) {
    return myStatements[queryIdx];
  }

  public ScriptModel subModel(TextRange range) {
    return new DelegatingScriptModel(this, range);
  }
}
