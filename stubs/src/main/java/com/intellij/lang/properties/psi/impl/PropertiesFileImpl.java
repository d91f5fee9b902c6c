// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesLanguage;
import com.intellij.lang.properties.parsing.PropertiesLexer;
import com.intellij.lang.properties.parsing.PropertiesTokenTypes;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A properties file. Its tree is built here from the tokens (not by the parser), so that each key
 * token's element is a {@link PropertyKeyImpl}.
 */
public class PropertiesFileImpl extends PsiFileBase implements PropertiesFile {
  public PropertiesFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, PropertiesLanguage.INSTANCE);
  }

  @NotNull
  @Override
  protected FileElement createTree(@NotNull CharSequence text) {
    FileElement file = new FileElement(PropertiesTokenTypes.FILE);
    CompositeElement list = new CompositeElement(PropertiesTokenTypes.PROPERTIES_LIST);
    file.rawAddChild(list, null);
    PropertiesLexer lexer = new PropertiesLexer();
    lexer.start(text);
    CompositeElement property = null;
    for (IElementType type; (type = lexer.getTokenType()) != null; lexer.advance()) {
      CharSequence tokenText = lexer.getTokenSequence();
      if (type == PropertiesTokenTypes.KEY_CHARACTERS) {
        property = new CompositeElement(PropertiesTokenTypes.PROPERTY);
        list.rawAddChild(property, null);
        property.rawAddChild(new PropertyKeyImpl.KeyToken(tokenText), null);
        continue;
      }
      TreeElement leaf = new LeafElement(type, tokenText);
      if (property != null && (type == PropertiesTokenTypes.KEY_VALUE_SEPARATOR || type == PropertiesTokenTypes.VALUE_CHARACTERS)) {
        property.rawAddChild(leaf, null);
        if (type == PropertiesTokenTypes.VALUE_CHARACTERS) property = null;
      }
      else {
        property = null;
        list.rawAddChild(leaf, null);
      }
    }
    return file;
  }

  @NotNull
  @Override
  public List<IProperty> getProperties() {
    List<IProperty> result = new ArrayList<>();
    ASTNode list = getTreeElement().findChildByType(PropertiesTokenTypes.PROPERTIES_LIST);
    if (list == null) return result;
    for (ASTNode child = list.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() != PropertiesTokenTypes.PROPERTY) continue;
      PsiElement psi = child.getPsi();
      if (psi instanceof IProperty) result.add((IProperty)psi);
    }
    return result;
  }

  @Override
  public IProperty findPropertyByKey(@NotNull String key) {
    for (IProperty property : getProperties()) {
      if (key.equals(property.getKey())) return property;
    }
    return null;
  }
}
