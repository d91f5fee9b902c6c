package com.intellij.persistence.run;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;

import java.util.List;
import java.util.Set;

/**
 * A script split into statements, with the parameters found in each statement and the values
 * entered for them. Statement indices are 0-based; offsets are into getScriptText().
 */
public interface ScriptModel {
  /**
   * Reparses the script from the document's text.
   */
  void documentChanged(Document document);

  String getScriptText();

  int getStatementsCount();

  /**
   * The name of the parameter at the offset, or null.
   */
  String getParameterAt(int offset);

  /**
   * The index of the statement the offset belongs to, or a negative number.
   */
  int getStatementAt(int offset);

  Set<String> getParameterNames(int queryIndex);

  String getParameterValue(int queryIndex, String parameter);

  void setParameterValue(int queryIndex, String parameter, String value);

  /**
   * The statement's text, with the value put in place of each parameter the condition rejects.
   */
  String getStatementText(int index, Condition<String> parameterCondition);

  List<TextRange> getParameterRanges(int queryIndex, String parameterName);

  TextRange getStatementRange(int queryIdx);

  /**
   * A view of the part of this script inside the range.
   */
  ScriptModel subModel(TextRange range);
}
