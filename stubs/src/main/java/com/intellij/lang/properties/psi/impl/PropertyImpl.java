// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.parsing.PropertiesLexer;
import com.intellij.lang.properties.parsing.PropertiesTokenTypes;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A key = value entry. */
public class PropertyImpl extends ASTWrapperPsiElement implements Property {
  public PropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public String getKey() {
    ASTNode key = getNode().findChildByType(PropertiesTokenTypes.KEY_CHARACTERS);
    // Escapes are decoded here and in getValue, unlike IntelliJ, whose getKey and getValue return
    // the text as written and leave decoding to getUnescapedKey and getUnescapedValue.
    return key == null ? null : PropertiesLexer.unescape(key.getText());
  }

  @Nullable
  @Override
  public String getValue() {
    ASTNode value = getNode().findChildByType(PropertiesTokenTypes.VALUE_CHARACTERS);
    return value == null ? "" : PropertiesLexer.unescape(value.getText());
  }

  @Nullable
  @Override
  public String getName() {
    return getKey();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode key = getNode().findChildByType(PropertiesTokenTypes.KEY_CHARACTERS);
    if (key == null) throw new IncorrectOperationException("property without a key");
    StringBuilder escaped = new StringBuilder();
    for (char c : name.toCharArray()) {
      if (c == ' ' || c == '=' || c == ':' || c == '\\' || c == '#' || c == '!') escaped.append('\\');
      escaped.append(c);
    }
    getNode().replaceChild(key, new PropertyKeyImpl.KeyToken(escaped.toString()));
    return this;
  }

  @Override
  public String toString() {
    return "Property:" + getKey();
  }
}
