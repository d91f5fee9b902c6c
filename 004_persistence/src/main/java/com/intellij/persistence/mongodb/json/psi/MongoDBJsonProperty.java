package com.intellij.persistence.mongodb.json.psi;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * key: value, the key quoted or bare.
 */
public interface MongoDBJsonProperty extends MongoDBJsonElement, PsiNamedElement {
  /**
   * The key's text without quotes, escapes read.
   */
  String getName();

  /**
   * The key: a literal or a bare word.
   */
  @NotNull
  MongoDBJsonValue getNameElement();

  /**
   * The value; null when the property has none yet.
   */
  @Nullable
  MongoDBJsonValue getValue();

  @Nullable
  ItemPresentation getPresentation();
}
