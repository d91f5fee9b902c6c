// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

/** The type of a token or of a tree node: a debug name and the language it belongs to. */
public class IElementType {
  private static final AtomicInteger ourCount = new AtomicInteger();

  private final String myDebugName;
  private final Language myLanguage;
  private final int myIndex;

  public IElementType(@NotNull @NonNls String debugName, @Nullable Language language) {
    this(debugName, language, true);
  }

  /** Unregistered types still get their own index, so they can stand in token sets. */
  protected IElementType(@NotNull @NonNls String debugName, @Nullable Language language, boolean register) {
    myDebugName = debugName;
    myLanguage = language == null ? Language.ANY : language;
    myIndex = ourCount.getAndIncrement();
  }

  @NotNull
  public Language getLanguage() {
    return myLanguage;
  }

  public final short getIndex() {
    return (short)myIndex;
  }

  @NotNull
  public String getDebugName() {
    return myDebugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
