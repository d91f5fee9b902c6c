/*
 * Declares the node types that the parser builds and the token types that the lexer emits, each as
 * one shared constant compared by identity. Factory maps each node type onto its PSI
 * implementation class, and the parser definition calls it for every composite node. Only node
 * types have a branch, so a token type passed in ends in an AssertionError.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonArrayImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonBooleanLiteralImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonLiteralImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonNumberLiteralImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonObjectImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonPropertyImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonReferenceExpressionImpl;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonStringLiteralImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

/**
 * The node and token types of MongoDB JSON, and the elements of the nodes.
 */
public interface MongoDBJsonElementTypes {
  IElementType ARRAY = new MongoDBJsonElementType("ARRAY");
  IElementType OBJECT = new MongoDBJsonElementType("OBJECT");
  IElementType PROPERTY = new MongoDBJsonElementType("PROPERTY");
  IElementType STRING_LITERAL = new MongoDBJsonElementType("STRING_LITERAL");
  IElementType NUMBER_LITERAL = new MongoDBJsonElementType("NUMBER_LITERAL");
  IElementType BOOLEAN_LITERAL = new MongoDBJsonElementType("BOOLEAN_LITERAL");
  IElementType NULL_LITERAL = new MongoDBJsonElementType("NULL_LITERAL");
  IElementType REFERENCE_EXPRESSION = new MongoDBJsonElementType("REFERENCE_EXPRESSION");

  IElementType L_CURLY = new MongoDBJsonTokenType("{");
  IElementType R_CURLY = new MongoDBJsonTokenType("}");
  IElementType L_BRACKET = new MongoDBJsonTokenType("[");
  IElementType R_BRACKET = new MongoDBJsonTokenType("]");
  IElementType COLON = new MongoDBJsonTokenType(":");
  IElementType COMMA = new MongoDBJsonTokenType(",");
  IElementType DOUBLE_QUOTED_STRING = new MongoDBJsonTokenType("DOUBLE_QUOTED_STRING");
  IElementType SINGLE_QUOTED_STRING = new MongoDBJsonTokenType("SINGLE_QUOTED_STRING");
  IElementType NUMBER = new MongoDBJsonTokenType("NUMBER");
  IElementType TRUE = new MongoDBJsonTokenType("true");
  IElementType FALSE = new MongoDBJsonTokenType("false");
  IElementType NULL = new MongoDBJsonTokenType("null");
  IElementType IDENTIFIER = new MongoDBJsonTokenType("IDENTIFIER");
  IElementType LINE_COMMENT = new MongoDBJsonTokenType("LINE_COMMENT");
  IElementType BLOCK_COMMENT = new MongoDBJsonTokenType("BLOCK_COMMENT");

  /**
   * The element of each node type.
   */
  class Factory {
    public static PsiElement createElement(ASTNode node) {
      // Each check compares references, which works because each node type is a single instance
      // declared above; a node type added to the parser needs a branch here, or creating its
      // element fails.
      IElementType type = node.getElementType();
      if (type == ARRAY) return new MongoDBJsonArrayImpl(node);
      if (type == OBJECT) return new MongoDBJsonObjectImpl(node);
      if (type == PROPERTY) return new MongoDBJsonPropertyImpl(node);
      if (type == STRING_LITERAL) return new MongoDBJsonStringLiteralImpl(node);
      if (type == NUMBER_LITERAL) return new MongoDBJsonNumberLiteralImpl(node);
      if (type == BOOLEAN_LITERAL) return new MongoDBJsonBooleanLiteralImpl(node);
      // A null literal has no class of its own, so it gets the general literal implementation
      // rather than a subtype.
      if (type == NULL_LITERAL) return new MongoDBJsonLiteralImpl(node);
      if (type == REFERENCE_EXPRESSION) return new MongoDBJsonReferenceExpressionImpl(node);
      // Reached for any type without a branch above, such as a token type or a node type added
      // without an implementation.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
