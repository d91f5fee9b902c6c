// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/** An item built step by step: each step gives a new item with one more thing set. */
public final class LookupElementBuilder extends LookupElement {
  /**
   * This stub overrides neither equals nor hashCode, so two items built alike stay unequal, unlike
   * the platform's builder, which compares lookup string, object and presentation.
   */
  private final String myLookupString;
  private final Object myObject;
  private Icon myIcon;
  private String myPresentableText;
  private String myTailText;
  private boolean myTailGrayed;
  private String myTypeText;
  private boolean myBold;
  private LookupElementRenderer<LookupElement> myRenderer;

  private LookupElementBuilder(@NotNull String lookupString, @NotNull Object object) {
    myLookupString = lookupString;
    myObject = object;
  }

  @NotNull
  public static LookupElementBuilder create(@NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString);
  }

  @NotNull
  public static LookupElementBuilder create(@NotNull Object object, @NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, object);
  }

  private LookupElementBuilder copy() {
    LookupElementBuilder copy = new LookupElementBuilder(myLookupString, myObject);
    copy.myIcon = myIcon;
    copy.myPresentableText = myPresentableText;
    copy.myTailText = myTailText;
    copy.myTailGrayed = myTailGrayed;
    copy.myTypeText = myTypeText;
    copy.myBold = myBold;
    copy.myRenderer = myRenderer;
    return copy;
  }

  @NotNull
  public LookupElementBuilder withIcon(@Nullable Icon icon) {
    LookupElementBuilder copy = copy();
    copy.myIcon = icon;
    return copy;
  }

  @NotNull
  public LookupElementBuilder withPresentableText(@NotNull String presentableText) {
    LookupElementBuilder copy = copy();
    copy.myPresentableText = presentableText;
    return copy;
  }

  @NotNull
  public LookupElementBuilder withTailText(@Nullable String tailText) {
    return withTailText(tailText, false);
  }

  @NotNull
  public LookupElementBuilder withTailText(@Nullable String tailText, boolean grayed) {
    LookupElementBuilder copy = copy();
    copy.myTailText = tailText;
    copy.myTailGrayed = grayed;
    return copy;
  }

  @NotNull
  public LookupElementBuilder withTypeText(@Nullable String typeText) {
    LookupElementBuilder copy = copy();
    copy.myTypeText = typeText;
    return copy;
  }

  @NotNull
  public LookupElementBuilder bold() {
    LookupElementBuilder copy = copy();
    copy.myBold = true;
    return copy;
  }

  /** The renderer fills the presentation after the builder's own settings. */
  @NotNull
  public LookupElementBuilder withRenderer(@Nullable LookupElementRenderer<LookupElement> renderer) {
    LookupElementBuilder copy = copy();
    copy.myRenderer = renderer;
    return copy;
  }

  @NotNull
  @Override
  public String getLookupString() {
    return myLookupString;
  }

  @NotNull
  @Override
  public Object getObject() {
    return myObject;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(myPresentableText != null ? myPresentableText : myLookupString);
    presentation.setIcon(myIcon);
    presentation.setTailText(myTailText, myTailGrayed);
    presentation.setTypeText(myTypeText);
    presentation.setItemTextBold(myBold);
    if (myRenderer != null) myRenderer.renderElement(this, presentation);
  }
}
