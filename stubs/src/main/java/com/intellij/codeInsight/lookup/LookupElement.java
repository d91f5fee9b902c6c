// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

/** An item of a completion list: what it inserts, and how it shows. */
public abstract class LookupElement extends UserDataHolderBase {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  @NotNull
  public abstract String getLookupString();

  @NotNull
  public Set<String> getAllLookupStrings() {
    return Collections.singleton(getLookupString());
  }

  /** What the item stands for (its lookup string by default). */
  @NotNull
  public Object getObject() {
    return this;
  }

  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
