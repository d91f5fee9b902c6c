// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.lookup;

/** A completion list shown in an editor. */
public interface Lookup {
}
