// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/** The type of a file's root node; a parser definition names one for its files. */
public class IFileElementType extends IElementType {
  public IFileElementType(@Nullable Language language) {
    this("FILE", language);
  }

  public IFileElementType(@NonNls String debugName, @Nullable Language language) {
    super(debugName, language);
  }
}
