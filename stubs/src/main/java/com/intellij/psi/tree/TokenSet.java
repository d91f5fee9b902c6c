// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.tree;

import com.intellij.psi.TokenType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** An immutable set of element types. */
public class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(new IElementType[0]);
  public static final TokenSet WHITE_SPACE = create(TokenType.WHITE_SPACE);

  private final IElementType[] myTypes;

  private TokenSet(IElementType[] types) {
    myTypes = types;
  }

  @NotNull
  public static TokenSet create(@NotNull IElementType... types) {
    return new TokenSet(new LinkedHashSet<>(Arrays.asList(types)).toArray(new IElementType[0]));
  }

  @NotNull
  public static TokenSet orSet(@NotNull TokenSet... sets) {
    Set<IElementType> all = new LinkedHashSet<>();
    for (TokenSet set : sets) all.addAll(Arrays.asList(set.myTypes));
    return new TokenSet(all.toArray(new IElementType[0]));
  }

  @NotNull
  public static TokenSet andNot(@NotNull TokenSet a, @NotNull TokenSet b) {
    Set<IElementType> all = new LinkedHashSet<>(Arrays.asList(a.myTypes));
    all.removeAll(Arrays.asList(b.myTypes));
    return new TokenSet(all.toArray(new IElementType[0]));
  }

  /**
   * A linear scan by identity over the kept types, where the platform's set tests a bit at the
   * type's index; the answer is the same, but the cost grows with the size of the set.
   */
  public boolean contains(@Nullable IElementType t) {
    if (t == null) return false;
    for (IElementType type : myTypes) {
      if (type == t) return true;
    }
    return false;
  }

  @NotNull
  public IElementType[] getTypes() {
    return myTypes.clone();
  }

  @Override
  public String toString() {
    return Arrays.toString(myTypes);
  }
}
