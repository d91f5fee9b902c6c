/*
 * Builds the MongoDB JSON tree from the lexer's tokens by recursive descent: parse loops over
 * top-level values, parseValue sends each value to an object, an array or a one-token literal or
 * reference, and parseObject and parseArray recurse through parseValue. Recovery stays local:
 * stray top-level tokens are each wrapped in an error node, and an object or array stops at the
 * first token that cannot continue it, reports the missing closer and leaves that token to the
 * enclosing level. Comments and whitespace never arrive here, because the builder skips them.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

import static com.intellij.persistence.mongodb.json.MongoDBJsonElementTypes.*;

/**
 * Parses MongoDB JSON by recursive descent:
 * <pre>
 * file     ::= value*
 * value    ::= object | array | literal | reference
 * object   ::= '{' [property (',' property)* [',']] '}'
 * property ::= (literal | reference) ':' value
 * array    ::= '[' [value (',' value)* [',']] ']'
 * literal  ::= string | number | true | false | null
 * </pre>
 * A missing comma between two properties or two values is reported and parsing goes on with the
 * next one; a missing colon or value is reported and the property ends there.
 */
public class MongoDBJsonParser implements PsiParser {
  /**
   * Tokens that can open a value; the top-level loop and arrays use this set to tell a value from
   * a stray token.
   */
  private static final TokenSet VALUE_START = TokenSet.create(
    L_CURLY, L_BRACKET, DOUBLE_QUOTED_STRING, SINGLE_QUOTED_STRING, NUMBER, TRUE, FALSE, NULL, IDENTIFIER);
  /**
   * Any one-token literal or a bare identifier may be a key, so numbers, true and null are
   * accepted as keys, while an object or array is not.
   */
  private static final TokenSet KEY_START = TokenSet.create(
    DOUBLE_QUOTED_STRING, SINGLE_QUOTED_STRING, NUMBER, TRUE, FALSE, NULL, IDENTIFIER);

  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    final PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      if (VALUE_START.contains(builder.getTokenType())) {
        parseValue(builder);
      }
      else {
        // Each unexpected token gets its own error node and the lexer moves past it, so the loop
        // always advances; a stray ':' becomes one "value expected" error.
        final PsiBuilder.Marker error = builder.mark();
        builder.advanceLexer();
        error.error("value expected");
      }
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  /**
   * False (with nothing read) when no value starts here.
   */
  private static boolean parseValue(PsiBuilder builder) {
    final IElementType type = builder.getTokenType();
    if (type == L_CURLY) {
      parseObject(builder);
      return true;
    }
    if (type == L_BRACKET) {
      parseArray(builder);
      return true;
    }
    // For anything else, this call either takes exactly one token or returns false without moving.
    return parseLiteralOrReference(builder);
  }

  private static boolean parseLiteralOrReference(PsiBuilder builder) {
    final IElementType type = builder.getTokenType();
    final IElementType node;
    if (type == DOUBLE_QUOTED_STRING || type == SINGLE_QUOTED_STRING) node = STRING_LITERAL;
    else if (type == NUMBER) node = NUMBER_LITERAL;
    else if (type == TRUE || type == FALSE) node = BOOLEAN_LITERAL;
    else if (type == NULL) node = NULL_LITERAL;
    else if (type == IDENTIFIER) node = REFERENCE_EXPRESSION;
    else return false;
    final PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(node);
    return true;
  }

  private static void parseObject(PsiBuilder builder) {
    final PsiBuilder.Marker object = builder.mark();
    builder.advanceLexer();
    boolean first = true;
    while (!builder.eof() && builder.getTokenType() != R_CURLY) {
      if (!first) {
        if (builder.getTokenType() == COMMA) {
          builder.advanceLexer();
          // A comma right before the closing brace counts as a trailing comma, so "{a: 1,}" parses
          // with no error.
          if (builder.getTokenType() == R_CURLY) break;
        }
        else if (KEY_START.contains(builder.getTokenType())) {
          // Two properties without a comma between them, as in "{a: 1 b: 2}", get this error, and
          // the second one is still parsed.
          builder.error("',' expected");
        }
        else {
          // Any other token ends the object here; the check below then reports "'}' expected" and
          // leaves the token for the caller.
          break;
        }
      }
      if (!KEY_START.contains(builder.getTokenType())) {
        builder.error("property expected");
        // In "{a: 1, :}" the ':' after the comma gives "property expected", and because ':' is not
        // a closing brace, "'}' expected" follows.
        break;
      }
      parseProperty(builder);
      first = false;
    }
    if (builder.getTokenType() == R_CURLY) {
      builder.advanceLexer();
    }
    else {
      builder.error("'}' expected");
    }
    object.done(OBJECT);
  }

  private static void parseProperty(PsiBuilder builder) {
    final PsiBuilder.Marker property = builder.mark();
    // This always takes the key, since the caller has already checked KEY_START.
    parseLiteralOrReference(builder);
    if (builder.getTokenType() == COLON) {
      builder.advanceLexer();
      // In "{a: }" this reports "value expected", the property ends, and the brace still closes
      // the object.
      if (!parseValue(builder)) {
        builder.error("value expected");
      }
    }
    else {
      // Without a colon the property is only its key; "{a}" reports "':' expected" and then closes
      // normally.
      builder.error("':' expected");
    }
    property.done(PROPERTY);
  }

  private static void parseArray(PsiBuilder builder) {
    final PsiBuilder.Marker array = builder.mark();
    builder.advanceLexer();
    boolean first = true;
    while (!builder.eof() && builder.getTokenType() != R_BRACKET) {
      if (!first) {
        if (builder.getTokenType() == COMMA) {
          builder.advanceLexer();
          // A trailing comma is accepted here too, so "[1,]" gives an array with a single value
          // and no error.
          if (builder.getTokenType() == R_BRACKET) break;
        }
        else if (VALUE_START.contains(builder.getTokenType())) {
          builder.error("',' expected");
        }
        else {
          break;
        }
      }
      if (!parseValue(builder)) {
        builder.error("value expected");
        // Only reached after a comma, since the loop entry and the comma check both need a value
        // start; "[1, :]" reports "value expected" and then "']' expected".
        break;
      }
      first = false;
    }
    if (builder.getTokenType() == R_BRACKET) {
      builder.advanceLexer();
    }
    else {
      builder.error("']' expected");
    }
    array.done(ARRAY);
  }
}
