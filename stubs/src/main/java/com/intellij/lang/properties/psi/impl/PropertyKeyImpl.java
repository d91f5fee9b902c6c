// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.psi.impl;

import com.intellij.lang.properties.parsing.PropertiesTokenTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import org.jetbrains.annotations.NotNull;

/** The element of a property's key token. */
public class PropertyKeyImpl extends LeafPsiElement {
  public PropertyKeyImpl(@NotNull LeafElement node) {
    super(node);
  }

  @Override
  public String toString() {
    return "PropertyKeyImpl:" + getText();
  }

  /** A key token, whose element is a {@link PropertyKeyImpl}. */
  public static class KeyToken extends LeafElement {
    private PsiElement myKeyPsi;

    public KeyToken(@NotNull CharSequence text) {
      super(PropertiesTokenTypes.KEY_CHARACTERS, text);
    }

    @Override
    public synchronized PsiElement getPsi() {
      if (myKeyPsi == null) myKeyPsi = new PropertyKeyImpl(this);
      return myKeyPsi;
    }

    @Override
    public LeafElement copyElement() {
      return new KeyToken(getText());
    }
  }
}
