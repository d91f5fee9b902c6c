// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/** The value of a text is all of it; a change puts the new text in as one run of character data. */
public class XmlTextManipulator implements ElementManipulator<XmlText> {
  @Override
  public XmlText handleContentChange(@NotNull XmlText element, @NotNull TextRange range, String newContent) throws IncorrectOperationException {
    String text = range.replace(element.getText(), newContent);
    ASTNode node = element.getNode();
    ASTNode first = node.getFirstChildNode();
    if (first != null) node.removeRange(first, null);
    if (!text.isEmpty()) node.addChild(new LeafElement(XmlTokenType.XML_DATA_CHARACTERS, text));
    return element;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement(@NotNull XmlText element) {
    return new TextRange(0, element.getTextLength());
  }
}
