// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.util.IncorrectOperationException;
import host.LangExtensions;
import org.jetbrains.annotations.NotNull;

/**
 * The manipulators, per element class (extension point lang.elementManipulator, bean
 * {@link ElementManipulatorEP}). An element with none registered has its whole text as its value;
 * a token's value is changed by putting a token with the new text in its place.
 */
public class ElementManipulators {
  private static final ElementManipulator<PsiElement> WHOLE_TEXT = new ElementManipulator<PsiElement>() {
    @Override
    public PsiElement handleContentChange(@NotNull PsiElement element, @NotNull TextRange range, String newContent) {
      ASTNode node = element.getNode();
      if (!(node instanceof LeafElement) || node.getTreeParent() == null) {
        throw new IncorrectOperationException("no manipulator for " + element);
      }
      String text = range.replace(element.getText(), newContent);
      LeafElement leaf = new LeafElement(node.getElementType(), text);
      node.getTreeParent().replaceChild(node, leaf);
      return leaf.getPsi();
    }

    @NotNull
    @Override
    public TextRange getRangeInElement(@NotNull PsiElement element) {
      return new TextRange(0, element.getTextLength());
    }
  };

  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> ElementManipulator<T> getManipulator(@NotNull T element) {
    for (ElementManipulatorEP ep : LangExtensions.all("com.intellij.lang.elementManipulator", ElementManipulatorEP.class)) {
      if (ep.accepts(element)) return (ElementManipulator<T>)ep.getInstance();
    }
    return (ElementManipulator<T>)WHOLE_TEXT;
  }

  @NotNull
  public static TextRange getValueTextRange(@NotNull PsiElement element) {
    return getManipulator(element).getRangeInElement(element);
  }

  @NotNull
  public static String getValueText(@NotNull PsiElement element) {
    return getValueTextRange(element).substring(element.getText());
  }
}
