/*
 * Runs the CSV lexer through a FlexAdapter over one sample text and compares every token's type
 * and text, in order, with an expected list; the sample mixes plain, double-quoted and
 * single-quoted values with commas, doubled quotes, an embedded line break, parentheses, CR LF and
 * LF line ends, and a quote left open to the end.
 */
package com.intellij.persistence.run.extract;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The CSV lexer, as the CSV editor runs it, on quotes, doubled quotes, separators and line ends. */
class CsvLexerTest {
  /**
   * Lexes the whole text from offset 0 in initial state 0 and stops when getTokenType returns null
   * at the end, turning each token into "TYPE:text".
   */
  private static List<String> tokens(String text) {
    Lexer lexer = new FlexAdapter(new _CsvLexer());
    lexer.start(text, 0, text.length(), 0);
    List<String> result = new ArrayList<>();
    for (; lexer.getTokenType() != null; lexer.advance()) {
      result.add(lexer.getTokenType() + ":" + lexer.getTokenText());
    }
    return result;
  }

  @Test
  void quotedValuesHoldSeparatorsLineEndsAndDoubledQuotes() {
    // The quoted value keeps its comma, doubled quotes and newline as one token, a quote inside
    // the unquoted h"i stays part of it, and the unclosed quote runs to the end of the text,
    // newline included.
    assertEquals(List.of("VALUE:a", "COMMA:,", "VALUE:\"b,\"\"c\"\"\nd\"", "COMMA:,", "VALUE:'e''f'", "WHITE_SPACE: ",
                         "LPAREN:(", "VALUE:g", "RPAREN:)", "EOL:\r\n", "VALUE:h\"i", "EOL:\n", "VALUE:\"open, to the end\n"),
                 tokens("a,\"b,\"\"c\"\"\nd\",'e''f' (g)\r\nh\"i\n\"open, to the end\n"));
  }
}
