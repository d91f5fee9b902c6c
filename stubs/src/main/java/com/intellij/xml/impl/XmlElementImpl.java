// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** The base of the XML elements: child lookup by node type, and the decoding of entities. */
public abstract class XmlElementImpl extends ASTWrapperPsiElement implements XmlElement {
  protected XmlElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  protected <T> List<T> childrenOfType(IElementType type, Class<T> psiClass) {
    List<T> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) {
        PsiElement psi = child.getPsi();
        if (psiClass.isInstance(psi)) result.add(psiClass.cast(psi));
      }
    }
    return result;
  }

  /** The first name token among the node's own children. */
  @Nullable
  protected ASTNode nameNode() {
    return getNode().findChildByType(XmlTokenType.XML_NAME);
  }

  /** Puts a name token with the new text in the place of one. */
  protected static void replaceName(@Nullable ASTNode nameNode, @NotNull String name) {
    if (nameNode == null || nameNode.getTreeParent() == null) return;
    nameNode.getTreeParent().replaceChild(nameNode, new LeafElement(XmlTokenType.XML_NAME, name));
  }

  /** The text of the tokens with the character and entity references decoded and CDATA markers left out. */
  @NotNull
  static String decode(@NotNull ASTNode first, @Nullable ASTNode stop) {
    StringBuilder sb = new StringBuilder();
    for (ASTNode node = first; node != null && node != stop; node = node.getTreeNext()) {
      IElementType type = node.getElementType();
      String text = node.getText();
      if (type == XmlTokenType.XML_CDATA) {
        int end = text.endsWith("]]>") ? text.length() - 3 : text.length();
        sb.append(text, Math.min(9, end), end);
      }
      else if (type == XmlTokenType.XML_ENTITY_REF_TOKEN) {
        sb.append(decodeEntity(text));
      }
      else {
        sb.append(decodeEntities(text));
      }
    }
    return sb.toString();
  }

  @NotNull
  static String decodeEntities(@NotNull String text) {
    if (text.indexOf('&') < 0) return text;
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int semicolon = c == '&' ? text.indexOf(';', i) : -1;
      if (semicolon > i + 1) {
        sb.append(decodeEntity(text.substring(i, semicolon + 1)));
        i = semicolon + 1;
      }
      else {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }

  /** One reference such as &amp;amp; or &amp;#65;; an unknown one stays as written. */
  @NotNull
  static String decodeEntity(@NotNull String ref) {
    String name = ref.substring(1, ref.length() - 1);
    switch (name) {
      case "lt": return "<";
      case "gt": return ">";
      case "amp": return "&";
      case "quot": return "\"";
      case "apos": return "'";
    }
    try {
      if (name.startsWith("#x") || name.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
      if (name.startsWith("#")) return new String(Character.toChars(Integer.parseInt(name.substring(1))));
    }
    catch (IllegalArgumentException ignored) {
    }
    return ref;
  }
}
