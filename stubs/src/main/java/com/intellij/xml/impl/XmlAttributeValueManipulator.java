// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/** The value of an attribute is the text between the quotes. */
public class XmlAttributeValueManipulator implements ElementManipulator<XmlAttributeValue> {
  @Override
  public XmlAttributeValue handleContentChange(@NotNull XmlAttributeValue element, @NotNull TextRange range, String newContent)
    throws IncorrectOperationException {
    TextRange valueRange = getRangeInElement(element);
    String text = range.replace(element.getText(), newContent);
    String value = text.substring(valueRange.getStartOffset(), text.length() - (element.getTextLength() - valueRange.getEndOffset()));
    ASTNode node = element.getNode();
    ASTNode token = node.findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN);
    LeafElement newToken = new LeafElement(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, value);
    if (token != null) {
      node.replaceChild(token, newToken);
    }
    else {
      node.addChild(newToken, node.findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER));
    }
    return element;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement(@NotNull XmlAttributeValue element) {
    return element instanceof XmlAttributeValueImpl ? ((XmlAttributeValueImpl)element).getValueRangeInElement()
                                                    : new TextRange(0, element.getTextLength());
  }
}
