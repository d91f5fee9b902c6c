// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.util;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;

/**
 * Counts the changes of a project's trees. The keys stand as dependencies of cached values: a
 * value that depends on one is computed anew after any tree changes.
 */
public interface PsiModificationTracker extends ModificationTracker {
  Key<?> MODIFICATION_COUNT = Key.create("MODIFICATION_COUNT");
  Key<?> OUT_OF_CODE_BLOCK_MODIFICATION_COUNT = Key.create("OUT_OF_CODE_BLOCK_MODIFICATION_COUNT");
}
