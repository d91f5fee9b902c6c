// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a parser works with: the tokens (whitespace and comments skipped) and markers that become
 * the tree's nodes once done.
 */
public interface PsiBuilder extends UserDataHolder {
  Project getProject();

  @NotNull
  CharSequence getOriginalText();

  void advanceLexer();

  @Nullable
  IElementType getTokenType();

  /** Changes the current token's type. */
  void remapCurrentToken(IElementType type);

  /** The type of the token that many (non-whitespace) tokens ahead, or null past the end. */
  @Nullable
  IElementType lookAhead(int steps);

  /** The type of the token that many raw tokens (whitespace included) from here. */
  @Nullable
  IElementType rawLookup(int steps);

  int rawTokenTypeStart(int steps);

  int rawTokenIndex();

  @Nullable
  @NonNls
  String getTokenText();

  int getCurrentOffset();

  @NotNull
  Marker mark();

  /** An empty error element here, with the message. */
  void error(@NotNull String messageText);

  boolean eof();

  /** The root of the built tree; every marker must be done. */
  @NotNull
  ASTNode getTreeBuilt();

  void setDebugMode(boolean dbgMode);

  /** A started node: done with a type, dropped, or rolled back to. */
  interface Marker {
    @NotNull
    Marker precede();

    void drop();

    void rollbackTo();

    void done(@NotNull IElementType type);

    /** Done as one token of the type. */
    void collapse(@NotNull IElementType type);

    /** Done just before another marker. */
    void doneBefore(@NotNull IElementType type, @NotNull Marker before);

    void doneBefore(@NotNull IElementType type, @NotNull Marker before, @NotNull String errorMessage);

    void error(@NotNull String message);

    void errorBefore(@NotNull String message, @NotNull Marker before);
  }
}
