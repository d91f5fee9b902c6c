// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.Nullable;

/** The completion list open in an editor; this host shows no lists in editors, so there is none. */
public class LookupManager {
  @Nullable
  public static Lookup getActiveLookup(@Nullable Editor editor) {
    return null;
  }
}
