// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An item followed by a tail when accepted. */
public abstract class TailTypeDecorator<T extends LookupElement> extends LookupElementDecorator<T> {
  protected TailTypeDecorator(@NotNull T delegate) {
    super(delegate);
  }

  @Nullable
  protected abstract TailType computeTailType();

  @Nullable
  public TailType getTailType() {
    return computeTailType();
  }

  @NotNull
  public static <T extends LookupElement> TailTypeDecorator<T> withTail(@NotNull T element, @Nullable TailType type) {
    return new TailTypeDecorator<T>(element) {
      @Override
      protected TailType computeTailType() {
        return type;
      }
    };
  }
}
