// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A token of the tree, holding its text. */
public class LeafElement extends TreeElement {
  private final CharSequence myText;
  private PsiElement myPsi;

  public LeafElement(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type);
    myText = text.toString();
  }

  @NotNull
  @Override
  public String getText() {
    return myText.toString();
  }

  @NotNull
  @Override
  public CharSequence getChars() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public ASTNode getFirstChildNode() {
    return null;
  }

  @Override
  public ASTNode getLastChildNode() {
    return null;
  }

  @NotNull
  @Override
  public ASTNode[] getChildren(@Nullable TokenSet filter) {
    return ASTNode.EMPTY_ARRAY;
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    throw new UnsupportedOperationException("a leaf has no children");
  }

  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    throw new UnsupportedOperationException("a leaf has no children");
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    throw new UnsupportedOperationException("a leaf has no children");
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, @Nullable ASTNode firstNodeToKeep) {
    throw new UnsupportedOperationException("a leaf has no children");
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    throw new UnsupportedOperationException("a leaf has no children");
  }

  @Override
  public void addChildren(@NotNull ASTNode firstChild, @Nullable ASTNode firstChildToNotAdd, @Nullable ASTNode anchorBefore) {
    throw new UnsupportedOperationException("a leaf has no children");
  }

  @NotNull
  @Override
  public LeafElement copyElement() {
    return new LeafElement(getElementType(), myText);
  }

  @Override
  public ASTNode findLeafElementAt(int offset) {
    return offset >= 0 && offset < getTextLength() ? this : null;
  }

  /** Whitespace and comment tokens (as the language's parser definition tells) get their own kinds of element. */
  @Override
  public synchronized PsiElement getPsi() {
    // In this stub the element is a separate object, made on the first call and chosen by the
    // token's type at that moment. In the platform, a leaf node is itself its element, and its
    // class is fixed when the node is created.
    if (myPsi == null) {
      IElementType type = getElementType();
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(type.getLanguage());
      TokenSet whitespace = definition == null ? TokenSet.WHITE_SPACE : definition.getWhitespaceTokens();
      if (type == TokenType.WHITE_SPACE || whitespace.contains(type)) myPsi = new PsiWhiteSpaceImpl(this);
      else if (definition != null && definition.getCommentTokens().contains(type)) myPsi = new PsiCommentImpl(this);
      else myPsi = new LeafPsiElement(this);
    }
    return myPsi;
  }
}
