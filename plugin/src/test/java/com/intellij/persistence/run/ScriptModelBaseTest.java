/*
 * Checks a TextScriptModel with the pattern setting on, fed plain text documents. It checks how a
 * script is split into statements, how parameters are named and replaced by their values, how
 * values stay with their parameter after an edit, and which statement a caret offset falls in.
 * Each test builds its model through the helper below, which must see the document before any
 * query.
 */
package com.intellij.persistence.run;

import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.persistence.database.console.TextScriptModel;
import com.intellij.persistence.database.settings.DatabaseSettings;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The script model's rules, on plain text: statements, parameters and their values, the statement at the caret. */
class ScriptModelBaseTest {
  /**
   * The model knows no statements until documentChanged has seen the document, so a test that
   * edits the document has to call it again itself.
   */
  private static ScriptModel model(DocumentImpl document) {
    DatabaseSettings.TextMode settings = new DatabaseSettings.TextMode();
    settings.patternEnabled = true;
    ScriptModel model = new TextScriptModel(settings);
    model.documentChanged(document);
    return model;
  }

  @Test
  void separatorsInStringsAndCommentsDoNotSplit() {
    // The separators outside strings and comments cut four pieces: the third is only a line break
    // and counts as no statement, so three remain, and the line comment after the first separator
    // starts the second statement.
    ScriptModel model = model(new DocumentImpl("select 'a;b' from t; -- c;d\nselect /* ; */ 2;\n;\nselect \"x;y\""));
    assertEquals(3, model.getStatementsCount());
    assertEquals("select 'a;b' from t", model.getStatementText(0, Condition.TRUE));
    assertEquals("-- c;d\nselect /* ; */ 2", model.getStatementText(1, Condition.TRUE));
    assertEquals("select \"x;y\"", model.getStatementText(2, Condition.TRUE));
  }

  @Test
  void parametersAreNamedAndReplacedByTheirValues() {
    ScriptModel model = model(new DocumentImpl("select :a, ?, ?2 from t where b = :a"));
    // A named parameter used twice is one name, a bare "?" is named by its position ("1"), and a
    // numbered "?2" keeps its own text.
    assertEquals(Set.of(":a", "1", "?2"), model.getParameterNames(0));
    model.setParameterValue(0, ":a", "5");
    model.setParameterValue(0, "1", "'x'");
    // an empty value leaves the placeholder; a parameter the condition accepts stays as written
    assertEquals("select 5, 'x', ?2 from t where b = 5", model.getStatementText(0, Conditions.<String>alwaysFalse()));
    assertEquals("select :a, 'x', ?2 from t where b = :a", model.getStatementText(0, ":a"::equals));
    // One range for each of the two places where ":a" is written.
    assertEquals(2, model.getParameterRanges(0, ":a").size());
  }

  @Test
  void valuesFollowTheirParameterWhenTheTextChanges() {
    DocumentImpl document = new DocumentImpl("select * from t where id = :id");
    ScriptModel model = model(document);
    model.setParameterValue(0, ":id", "7");
    // The insert puts ten characters and a new statement in front, so the parameterized statement
    // moves from index 0 to index 1, and its value moves with it.
    document.insertString(0, "select 1;\n");
    model.documentChanged(document);
    assertEquals(2, model.getStatementsCount());
    assertEquals("7", model.getParameterValue(1, ":id"));
    assertEquals("select * from t where id = 7", model.getStatementText(1, Conditions.<String>alwaysFalse()));
  }

  @Test
  void statementAtTheCaret() {
    ScriptModel model = model(new DocumentImpl("select 1;\n\nselect 2;"));
    // Offsets here: the first ';' is at 8, the line breaks at 9 and 10, and "select 2;" fills 11
    // to 19, so 20 is the end of the text.
    assertEquals(0, model.getStatementAt(3));
    // right after a statement's separator the caret still belongs to it; on the blank line between, to none
    assertEquals(0, model.getStatementAt(9));
    assertEquals(-1, model.getStatementAt(10));
    // Offset 20 is just after the second separator, so like offset 9 it still belongs to the
    // statement before it.
    assertEquals(1, model.getStatementAt(20));
    // The part covers only statement 1's range, so it holds one statement.
    ScriptModel sub = model.subModel(model.getStatementRange(1));
    assertEquals(1, sub.getStatementsCount());
    assertEquals("select 2", sub.getStatementText(0, Condition.TRUE));
    // a part's statement indexes count from its own first statement
    assertEquals(0, sub.getStatementAt(0));
  }
}
