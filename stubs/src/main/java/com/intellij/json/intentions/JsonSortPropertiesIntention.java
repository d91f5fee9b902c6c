// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.json.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.json.JsonBundle;
import org.jetbrains.annotations.NotNull;

/** Sorts the properties of an object by name; dialects say where it applies and how. */
public abstract class JsonSortPropertiesIntention extends PsiElementBaseIntentionAction {
  @NotNull
  @Override
  public String getText() {
    return JsonBundle.message("json.intention.sort.properties");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }
}
