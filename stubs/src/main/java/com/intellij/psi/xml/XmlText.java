// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A run of character data in a tag (entities and CDATA sections included); other languages can be injected into it. */
public interface XmlText extends XmlElement, PsiLanguageInjectionHost {
  XmlText[] EMPTY_ARRAY = new XmlText[0];

  /** The text with the entities decoded and the CDATA markers left out. */
  @NotNull
  String getValue();

  @Nullable
  XmlTag getParentTag();
}
