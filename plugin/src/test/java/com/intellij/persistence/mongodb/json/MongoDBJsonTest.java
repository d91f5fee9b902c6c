/*
 * Parses MongoDB shell JSON text as a .mongojson file in a project opened once for the class. The
 * tests check its PSI, the annotator's key marks and errors, the property sort intention, typing
 * in an editor and the lexer's tokens. parse builds the file from text, and errors keeps only
 * error-severity annotations as the marked text and its message. inEditor opens an editor on the
 * event thread, runs an action with the caret placed, and returns the document text afterwards.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.persistence.mongodb.json.intentions.MongoDBJsonSortPropertiesIntention;
import com.intellij.persistence.mongodb.json.psi.*;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import host.CodeInsight;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.intellij.persistence.mongodb.json.MongoDBJsonElementTypes.*;
import static org.junit.jupiter.api.Assertions.*;

/** MongoDB shell JSON as the host reads a .mongojson file: its PSI, annotator, sort intention, typing, lexer. */
class MongoDBJsonTest {
  private static ProjectImpl project;

  @BeforeAll
  static void open() {
    project = HostFixture.openProject();
  }

  @AfterAll
  static void close() {
    HostFixture.close(project);
  }

  private static PsiFile parse(String text) {
    return PsiFileFactory.getInstance(project).createFileFromText("q.mongojson", FileTypeManager.getInstance().getFileTypeByFileName("q.mongojson"), text);
  }

  /** Runs the action on the event thread on an editor of the text with the caret at the offset; the text after it. */
  private static String inEditor(String text, int caret, Consumer<Editor> action) throws Exception {
    PsiFile file = parse(text);
    // A one-element array lets the lambda hand back the text; invokeAndWait returns only after the
    // lambda has run, so result[0] is set when read.
    String[] result = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(file), project);
      try {
        editor.getCaretModel().moveToOffset(caret);
        action.accept(editor);
        result[0] = editor.getDocument().getText();
      }
      finally {
        // Released in finally so an action that throws still frees the editor.
        EditorFactory.getInstance().releaseEditor(editor);
      }
    });
    return result[0];
  }

  private static List<String> errors(String text) {
    List<String> result = new ArrayList<>();
    for (Annotation a : CodeInsight.annotate(parse(text))) {
      // Each entry is the marked text and its message, for example 1.2.3: Illegal floating point
      // literal.
      if (a.getSeverity() == HighlightSeverity.ERROR) result.add(text.substring(a.getStartOffset(), a.getEndOffset()) + ": " + a.getMessage());
    }
    return result;
  }

  @Test
  void parsesPropertiesWithTheirValueKindsAndTheAnnotatorMarksOnlyTheKeys() {
    String text = "{name: 'x', \"n\": 1.5, ok: true, a: [1, 2]}";
    PsiFile file = parse(text);
    assertInstanceOf(MongoDBJsonLanguage.class, file.getLanguage());
    // The object is the file's first child because the text starts with { and has nothing before
    // it.
    MongoDBJsonObject object = (MongoDBJsonObject)file.getFirstChild();
    List<MongoDBJsonProperty> properties = object.getPropertyList();
    assertEquals(List.of("name", "n", "ok", "a"), properties.stream().map(MongoDBJsonProperty::getName).toList());
    assertEquals("x", ((MongoDBJsonStringLiteral)properties.get(0).getValue()).getValue());
    assertEquals(1.5, ((MongoDBJsonNumberLiteral)properties.get(1).getValue()).getValue());
    assertTrue(((MongoDBJsonBooleanLiteral)properties.get(2).getValue()).getValue());
    assertEquals(2, ((MongoDBJsonArray)properties.get(3).getValue()).getValueList().size());

    List<String> marked = new ArrayList<>();
    for (Annotation a : CodeInsight.annotate(file)) {
      assertEquals(HighlightSeverity.INFORMATION, a.getSeverity());
      assertEquals("MONGODB_JSON_PROPERTY_KEY", a.getTextAttributes().getExternalName());
      marked.add(text.substring(a.getStartOffset(), a.getEndOffset()));
    }
    // Every key is marked whether bare or quoted, and the quotes of "n" belong to its marked
    // range.
    assertEquals(List.of("name", "\"n\"", "ok", "a"), marked);
  }

  @Test
  void annotatorMarksUnclosedStringsBadEscapesAndBadNumbers() {
    assertEquals(List.of("'unclosed}: Missing closing quote"), errors("{a: 'unclosed}"));
    assertEquals(List.of("\\q: Illegal escape sequence"), errors("{b: \"\\q\"}"));
    assertEquals(List.of("1.2.3: Illegal floating point literal"), errors("{c: 1.2.3}"));
    // the shell's escapes are fine; an x or u escape with too few hex digits is not
    assertEquals(List.of(), errors("{d: 'it\\'s \\x41\\u0042\\n', e: -1.5e+3, f: 0x1F}"));
    assertEquals(List.of("\\x4: Illegal escape sequence", "\\u00: Illegal escape sequence"), errors("{g: \"\\x4g\\u00\"}"));
  }

  @Test
  void sortIntentionOrdersTheProperties() throws Exception {
    // Caret 2 is on key b inside the object, where the sort intention is available.
    String after = inEditor("{b: 1, a: 2}", 2, editor -> {
      PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      IntentionAction sort = CodeInsight.availableIntentions(project, editor, file).stream()
        .filter(a -> a instanceof MongoDBJsonSortPropertiesIntention).findFirst().orElseThrow();
      CodeInsight.invokeIntention(sort, project, editor, file);
    });
    assertEquals("{a: 2, b: 1}", after);
  }

  @Test
  void typingAValueBeforeTheNextPropertyAddsTheComma() throws Exception {
    // Offset 7 is after {name: and its space, before the line break; typing ' then bob gets the
    // closing quote and the comma added.
    String after = inEditor("{name: \n age: 3}", 7, editor -> {
      PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      for (char c : "'bob".toCharArray()) CodeInsight.typeChar(project, editor, file, c);
    });
    assertEquals("{name: 'bob',\n age: 3}", after);
  }

  @Test
  void lexerGivesEachLiteralFormAndEscapeItsTokenKind() {
    // Covers both quote kinds with escaped quotes, a hex escape, a string left open at a line
    // break, number forms including the malformed 1.2.3, keywords, identifiers starting with $ and
    // _, both comment kinds, and a character no token accepts.
    String text = "\"d\\\"q\" 'it\\'s' 'a\\x41' 'open\n-1.5e+3 0x1F .5 1.2.3 true false null $gt _id // c\n/* b */ #";
    MongoDBJsonLexer lexer = new MongoDBJsonLexer();
    lexer.start(text, 0, text.length(), 0);
    List<String> tokens = new ArrayList<>();
    // Whitespace tokens are skipped, and the loop ends when getTokenType returns null at the end
    // of the text.
    for (IElementType type; (type = lexer.getTokenType()) != null; lexer.advance()) {
      if (type != TokenType.WHITE_SPACE) tokens.add(type + " " + text.substring(lexer.getTokenStart(), lexer.getTokenEnd()));
    }
    // The unclosed 'open stays one single-quoted token up to the line break, and 1.2.3 lexes as a
    // single number, leaving its error to the annotator.
    assertEquals(List.of(DOUBLE_QUOTED_STRING + " \"d\\\"q\"", SINGLE_QUOTED_STRING + " 'it\\'s'", SINGLE_QUOTED_STRING + " 'a\\x41'",
                         SINGLE_QUOTED_STRING + " 'open", NUMBER + " -1.5e+3", NUMBER + " 0x1F", NUMBER + " .5", NUMBER + " 1.2.3",
                         TRUE + " true", FALSE + " false", NULL + " null", IDENTIFIER + " $gt", IDENTIFIER + " _id",
                         LINE_COMMENT + " // c", BLOCK_COMMENT + " /* b */", TokenType.BAD_CHARACTER + " #"), tokens);
  }
}
