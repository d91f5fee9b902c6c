// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads XML files into a document holding tags, their attributes (with their quoted values) and
 * texts. A tag left open ends where an enclosing tag's end tag stands; a stray end tag becomes an
 * error element.
 */
public class XmlParserDefinition implements ParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new XmlLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return new PsiParser() {
      @Override
      public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        PsiBuilder.Marker file = builder.mark();
        PsiBuilder.Marker document = builder.mark();
        Deque<String> open = new ArrayDeque<>();
        while (!builder.eof()) {
          if (builder.getTokenType() == XmlTokenType.XML_START_TAG_START) {
            // Each top-level tag is parsed as a root with no error, unlike the platform, which
            // reports a second root tag.
            parseTag(builder, open);
          }
          else if (builder.getTokenType() == XmlTokenType.XML_END_TAG_START) {
            PsiBuilder.Marker stray = builder.mark();
            skipEndTag(builder);
            stray.error("Unexpected closing tag");
          }
          else {
            // Comments, processing instructions and the DOCTYPE stay bare tokens here, where the
            // platform's parser builds prolog and comment elements around them.
            builder.advanceLexer();
          }
        }
        document.done(XmlElementType.XML_DOCUMENT);
        file.done(root);
        return builder.getTreeBuilt();
      }
    };
  }

  private static void parseTag(PsiBuilder builder, Deque<String> open) {
    PsiBuilder.Marker tag = builder.mark();
    builder.advanceLexer();
    String name = null;
    if (builder.getTokenType() == XmlTokenType.XML_NAME) {
      name = builder.getTokenText();
      builder.advanceLexer();
    }
    else {
      builder.error("Tag name expected");
    }
    while (builder.getTokenType() == XmlTokenType.XML_NAME || builder.getTokenType() == XmlTokenType.XML_BAD_CHARACTER
           || builder.getTokenType() == XmlTokenType.XML_EQ || builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
      if (builder.getTokenType() == XmlTokenType.XML_NAME) {
        parseAttribute(builder);
      }
      else {
        builder.advanceLexer();
      }
    }
    if (builder.getTokenType() == XmlTokenType.XML_EMPTY_ELEMENT_END) {
      builder.advanceLexer();
      tag.done(XmlElementType.XML_TAG);
      return;
    }
    if (builder.getTokenType() != XmlTokenType.XML_TAG_END) {
      builder.error("'>' expected");
      tag.done(XmlElementType.XML_TAG);
      return;
    }
    builder.advanceLexer();
    open.push(name == null ? "" : name);
    try {
      while (!builder.eof()) {
        IElementType type = builder.getTokenType();
        if (type == XmlTokenType.XML_END_TAG_START) {
          String closing = endTagName(builder);
          if (closing != null && !closing.equals(name) && open.contains(closing)) {
            // this tag is left open: the end tag belongs to an enclosing one
            builder.error("Element " + name + " is not closed");
            break;
          }
          skipEndTag(builder);
          break;
        }
        if (type == XmlTokenType.XML_START_TAG_START) {
          parseTag(builder, open);
        }
        else if (XmlTokenType.TEXT_TOKENS.contains(type)) {
          PsiBuilder.Marker text = builder.mark();
          while (XmlTokenType.TEXT_TOKENS.contains(builder.getTokenType())) builder.advanceLexer();
          text.done(XmlElementType.XML_TEXT);
        }
        else {
          builder.advanceLexer();
        }
      }
    }
    finally {
      open.pop();
    }
    tag.done(XmlElementType.XML_TAG);
  }

  private static String endTagName(PsiBuilder builder) {
    PsiBuilder.Marker lookup = builder.mark();
    builder.advanceLexer();
    String name = builder.getTokenType() == XmlTokenType.XML_NAME ? builder.getTokenText() : null;
    lookup.rollbackTo();
    return name;
  }

  private static void skipEndTag(PsiBuilder builder) {
    builder.advanceLexer();
    if (builder.getTokenType() == XmlTokenType.XML_NAME) builder.advanceLexer();
    if (builder.getTokenType() == XmlTokenType.XML_TAG_END) builder.advanceLexer();
  }

  private static void parseAttribute(PsiBuilder builder) {
    PsiBuilder.Marker attribute = builder.mark();
    builder.advanceLexer();
    if (builder.getTokenType() == XmlTokenType.XML_EQ) {
      builder.advanceLexer();
      if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
        PsiBuilder.Marker value = builder.mark();
        builder.advanceLexer();
        if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) builder.advanceLexer();
        if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) builder.advanceLexer();
        value.done(XmlElementType.XML_ATTRIBUTE_VALUE);
      }
    }
    attribute.done(XmlElementType.XML_ATTRIBUTE);
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return XmlElementType.XML_FILE;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return XmlTokenType.COMMENTS;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == XmlElementType.XML_DOCUMENT) return new XmlDocumentImpl(node);
    if (type == XmlElementType.XML_TAG) return new XmlTagImpl(node);
    if (type == XmlElementType.XML_ATTRIBUTE) return new XmlAttributeImpl(node);
    if (type == XmlElementType.XML_ATTRIBUTE_VALUE) return new XmlAttributeValueImpl(node);
    if (type == XmlElementType.XML_TEXT) return new XmlTextImpl(node);
    // Every other node gets a generic element in this stub, while the platform has its own classes
    // for such nodes as comments and the prolog.
    return new ASTWrapperPsiElement(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new XmlFileImpl(viewProvider);
  }
}
